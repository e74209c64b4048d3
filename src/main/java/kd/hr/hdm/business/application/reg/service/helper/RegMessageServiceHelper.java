/*
 * Stores regularization inquiry messages as hdm_regmessage rows. sendMessage creates one with
 * status "0" and a reply path, retractMessage sets status "1" on an existing row, and
 * deleteMessage removes the row.
 */
package kd.hr.hdm.business.application.reg.service.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 转正征询的待办消息（hdm_regmessage）：发送、删除、撤回
 */
public final class RegMessageServiceHelper {

    private static final String ENTITY = "hdm_regmessage";

    /** 回复征询的页面地址：征询明细 id、员工档案 id */
    private static final String CONTENT_URL = "/?formId=hdm_regaskreply&detailId=%s&ermanfile=%s";

    private static final String STATUS_SENT = "0";

    private static final String STATUS_RETRACTED = "1";

    private RegMessageServiceHelper() {
    }

    /**
     * 删除待办消息
     */
    public static void deleteMessage(Long messageId) {
        ORM.create().delete(ENTITY, new QFilter[]{new QFilter("id", "=", messageId)});
    }

    /**
     * 撤回已发出的待办消息，接收人不再需要处理
     */
    public static void retractMessage(Long messageId) {
        DynamicObject message = ORM.create().loadSingle(messageId, ENTITY);
        // A missing message is ignored without error.
        if (message == null) {
            return;
        }
        message.set("status", STATUS_RETRACTED);
        ORM.create().save(new DynamicObject[]{message});
    }

    /**
     * 给征询人发一条回复征询明细的待办，返回消息 id
     */
    static Long sendMessage(Long receiverId, String templateNumber, Long employeeId, Long detailId) {
        DynamicObject message = new DynamicObject(ENTITY);
        message.set("id", ORM.create().genLongIds(ENTITY, 1)[0]);
        message.set("receiver_id", receiverId);
        message.set("template", templateNumber);
        message.set("employee_id", employeeId);
        message.set("detail", detailId);
        // detailId fills the first placeholder and employeeId the second, matching CONTENT_URL, so
        // the argument order matters.
        message.set("contenturl", String.format(CONTENT_URL, detailId, employeeId));
        message.set("status", STATUS_SENT);
        message.set("sendtime", new Date());
        ORM.create().save(new DynamicObject[]{message});
        // Returns the id generated above, which is saved with the row.
        return message.getLong("id");
    }
}
