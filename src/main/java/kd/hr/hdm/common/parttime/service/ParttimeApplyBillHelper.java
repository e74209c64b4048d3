/*
 * Static checks and field writes on a part-time application bill held as a DynamicObject. Neither
 * method saves the bill, so the caller persists the changes.
 */
package kd.hr.hdm.common.parttime.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hdm.common.enums.parttime.PartTimeStatusEnum;

/**
 * 兼职申请单（或批量兼职单的明细行）的通用处理
 */
public final class ParttimeApplyBillHelper {

    private ParttimeApplyBillHelper() {
    }

    /**
     * 只有兼职状态为“已兼职”且同步结果为“同步成功”（3）的单据才能撤回
     */
    public static boolean canRollBack(DynamicObject partBill) {
        // The constant is the receiver of each equals, so a null parttimestatus or synresult gives
        // false instead of throwing.
        return PartTimeStatusEnum.ALREADY.getCode().equals(partBill.getString("parttimestatus"))
                && "3".equals(partBill.getString("synresult"));
    }

    /**
     * 终止兼职申请单：记录终止人、终止日期、终止原因，单据置为已终止，兼职状态置为失效
     */
    public static void setTermFieldValue(DynamicObject partBill, long termUserId, Date termDate, String termReason) {
        partBill.set("termuser", termUserId);
        partBill.set("termdate", termDate);
        partBill.set("termreason", termReason);
        // The status "F" and part-time status "-1" are literals; PartTimeStatusEnum has no
        // constant for "-1".
        partBill.set("billstatus", "F");
        partBill.set("parttimestatus", "-1");
    }
}
