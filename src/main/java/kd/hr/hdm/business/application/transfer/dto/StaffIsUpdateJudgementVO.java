/*
 * Decides whether a transfer bill's staffing fields differ from a saved copy. isUpdate passes the
 * two bills held since construction to the static comparison, which other code can also call
 * directly.
 */
package kd.hr.hdm.business.application.transfer.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

/**
 * 判断调动单的占编信息（调入组织、职位、岗位、生效日期）相对已保存的单据是否修改
 */
public class StaffIsUpdateJudgementVO {

    private final DynamicObject oldTransferBill;

    private final DynamicObject newTransferBill;

    public StaffIsUpdateJudgementVO(DynamicObject oldTransferBill, DynamicObject newTransferBill) {
        this.oldTransferBill = oldTransferBill;
        this.newTransferBill = newTransferBill;
    }

    /**
     * The argument order is new, then old; the comparison is symmetric, so swapping the bills
     * gives the same answer.
     */
    public boolean isUpdate() {
        return isStaffFieldChanged(newTransferBill, oldTransferBill);
    }

    /**
     * 调入组织、职位、岗位任一 id 不同，或生效日期不在同一天
     */
    public static boolean isStaffFieldChanged(DynamicObject newBill, DynamicObject oldBill) {
        // Ids are compared as primitive longs and dates as strings made by
        // TransferCommonUtil.formatDate, so the date result depends only on what that formatter
        // keeps from each date.
        return newBill.getLong("ba_po_adminorg.id") != oldBill.getLong("ba_po_adminorg.id")
                || newBill.getLong("ba_po_job.id") != oldBill.getLong("ba_po_job.id")
                || newBill.getLong("ba_po_position.id") != oldBill.getLong("ba_po_position.id")
                || !TransferCommonUtil.formatDate.apply(newBill.getDate("b_effectivedate"))
                        .equals(TransferCommonUtil.formatDate.apply(oldBill.getDate("b_effectivedate")));
    }
}
