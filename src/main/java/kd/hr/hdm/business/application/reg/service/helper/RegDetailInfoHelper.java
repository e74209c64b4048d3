/*
 * Sends reminders for regularization inquiry details. urgeRegAsk loads the detail and throws a
 * business exception with a localized message when it is missing. Otherwise it sends a new
 * "hdm_regask_urge" message to the detail's asker through RegMessageServiceHelper and leaves the
 * detail unchanged.
 */
package kd.hr.hdm.business.application.reg.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;

/**
 * 征询明细的处理
 */
public final class RegDetailInfoHelper {

    private static final RegDetailInfoHelper INSTANCE = new RegDetailInfoHelper();

    private RegDetailInfoHelper() {
    }

    public static RegDetailInfoHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 催办：再给明细的征询人发一条回复征询的待办，返回新消息 id
     */
    public Long urgeRegAsk(Long detailId, Long employeeId) {
        DynamicObject detail = ORM.create().loadSingle(detailId, "hdm_regaskdetails");
        if (detail == null) {
            throw new KDBizException(ResManager.loadKDString("问询任务不存在，无法执行“催办”操作。", "RegDetailInfoHelper_0",
                    "hr-hdm-business"));
        }
        return RegMessageServiceHelper.sendMessage(detail.getLong("askperson"), "hdm_regask_urge", employeeId, detailId);
    }
}
