/*
 * getApproveStatus gives the letter stored in transferinstatus. Here "B" means approving, while
 * BillStatusEnum uses "B" for submitted and "D" for approving.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 调入审批状态（transferinstatus），取值与单据状态一致
 */
public enum TransferInStatusEnum {

    /** 待调入部门提交 */
    transferInInit("A"),
    /** 调入审批中 */
    transferInApproving("B"),
    /** 调入审批通过 */
    transferInApproved("C"),
    /** 调入审批不通过 */
    transferInApproveUnPass("E"),
    /** 调入废弃 */
    transferInDiscard("F"),
    /** 调入待重新提交 */
    transferInReSubmit("G");

    private final String approveStatus;

    TransferInStatusEnum(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApproveStatus() {
        return approveStatus;
    }
}
