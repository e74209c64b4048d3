/*
 * Lets regularisation-effect code check whether the bill's comment refuses regularisation, in
 * which case the employee's post stays unchanged.
 */
package kd.hr.hdm.business.helper.reg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 转正生效时任职（岗位、职位）变动的支持
 */
public final class JobPositionChgEffectSupport {

    private JobPositionChgEffectSupport() {
    }

    /**
     * 转正意见为“不同意转正”时不予转正，员工的任职不发生变动
     */
    public static boolean isRefusedReg(DynamicObject bill) {
        return RegCommentEnum.DISAGREE.getId().equals(bill.getLong("regcomment"));
    }
}
