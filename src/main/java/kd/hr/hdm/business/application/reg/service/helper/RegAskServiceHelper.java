/*
 * Manages regularization inquiry details and their messages. sendAskMessageToUser reserves a
 * detail id and sends a message carrying it. newAskDetails then creates detail rows under those
 * reserved ids, so it needs the messageId-to-detailId pairs that sending returned. Before the new
 * details are saved, updateOldAskDetails clears isnewest on the askers' existing details.
 * updateAskResult writes the summarized status and result onto the assignment's process records.
 */
package kd.hr.hdm.business.application.reg.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正征询：给征询人发消息、生成与更新征询明细（hdm_regaskdetails）、汇总征询结果
 */
public final class RegAskServiceHelper {

    private static final String DETAILS = "hdm_regaskdetails";

    public static final HRBaseServiceHelper DETAILS_SERVICE_HELPER = new HRBaseServiceHelper(DETAILS);

    /** 征询明细状态：征询中 */
    private static final String STATUS_ASKING = "1020";

    private RegAskServiceHelper() {
    }

    public static HRBaseServiceHelper getAskDetailsServiceHelper() {
        return DETAILS_SERVICE_HELPER;
    }

    /**
     * 预分配征询明细 id 并按模板给征询人发待办，返回 messageId 与 detailId
     */
    public static Map<String, Long> sendAskMessageToUser(Long employeeId, Long askPerson, String templateNumber) {
        // The detail id is reserved before the detail exists so the message can point at it;
        // newAskDetails later saves the detail under this id.
        Long detailId = ORM.create().genLongIds(DETAILS, 1)[0];
        Long messageId = RegMessageServiceHelper.sendMessage(askPerson, templateNumber, employeeId, detailId);
        Map<String, Long> result = new HashMap<>(4);
        result.put("messageId", messageId);
        result.put("detailId", detailId);
        return result;
    }

    /**
     * 为每个征询人生成最新的、征询中的明细（id 为发消息时预分配的），挂在员工的转正记录下；
     * 该征询人此前的明细不再是最新的
     */
    public static void newAskDetails(Long employeeId, List<Long> askPersons, Long resultId, List<Long> messageIds,
                                     Map<Long, Long> messageIdToDetailId, Map<Long, String> roleMap) {
        // Passing 0L as keepDetailId un-flags every newest detail of these askers before the new
        // ones are saved.
        updateOldAskDetails(employeeId, askPersons, 0L);
        DynamicObject process = ORM.create().loadSingle(resultId, "hdm_regprocess");
        List<DynamicObject> details = new ArrayList<>(askPersons.size());
        // askPersons and messageIds are paired by index, so messageIds must be at least as long.
        // For example, [A, B] with [m1, m2] gives A the detail reserved for m1.
        for (int i = 0; i < askPersons.size(); i++) {
            Long askPerson = askPersons.get(i);
            Long messageId = messageIds.get(i);
            DynamicObject detail = new DynamicObject(DETAILS);
            // A message with no entry in the map yields a null id here.
            detail.set("id", messageIdToDetailId.get(messageId));
            detail.set("employee_id", employeeId);
            // With no process record, the assignment falls back to 0L.
            detail.set("assignment_id", process == null ? 0L : process.getLong("assignment"));
            detail.set("askperson_id", askPerson);
            // roleMap may be null, in which case every role is null.
            detail.set("role", roleMap == null ? null : roleMap.get(askPerson));
            detail.set("result", resultId);
            detail.set("message", messageId);
            detail.set("isnewest", Boolean.TRUE);
            detail.set("status", STATUS_ASKING);
            detail.set("createtime", new Date());
            details.add(detail);
        }
        ORM.create().save(details.toArray(new DynamicObject[0]));
    }

    /**
     * 员工的这些征询人除 keepDetailId 外的最新明细不再是最新的
     */
    public static void updateOldAskDetails(Long employee, List<Long> askPersons, Long keepDetailId) {
        // Matches only newest details of this employee and these askers, excluding keepDetailId.
        QFilter filter = new QFilter("employee", "=", employee).and("askperson", "in", askPersons)
                .and("isnewest", "=", Boolean.TRUE).and("id", "!=", keepDetailId);
        DynamicObject[] details = ORM.create().load(DETAILS, new QFilter[]{filter});
        // Nothing is saved when no detail matches.
        if (details.length == 0) {
            return;
        }
        for (DynamicObject detail : details) {
            detail.set("isnewest", Boolean.FALSE);
        }
        ORM.create().save(details);
    }

    /**
     * 把汇总后的征询状态与结果写到该任职的转正记录
     */
    public static void updateAskResult(Long assignmentId, String status, String askResult) {
        // Every process record of the assignment gets the same status and result; none found means
        // no write.
        DynamicObject[] processes = ORM.create().load("hdm_regprocess",
                new QFilter[]{new QFilter("assignment", "=", assignmentId)});
        if (processes.length == 0) {
            return;
        }
        for (DynamicObject process : processes) {
            process.set("askstatus", status);
            process.set("askresult", askResult);
        }
        ORM.create().save(processes);
    }
}
