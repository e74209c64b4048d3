/*
 * Uses the same letters as the transfer-in statuses but has no approved "C". TransferJudgementUtil
 * compares transferoutstatus with "B" to pick the side to update.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 调出审批状态（transferoutstatus），取值与单据状态一致
 */
public enum TransferOutStatusEnum {

    /** 待调出部门提交 */
    transferOutInit("A"),
    /** 调出审批中 */
    transferOutApproving("B"),
    /** 调出审批不通过 */
    transferOutApproveUnPass("E"),
    /** 调出废弃 */
    transferOutDiscard("F"),
    /** 调出待重新提交 */
    transferOutReSubmit("G");

    private final String approveStatus;

    TransferOutStatusEnum(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApproveStatus() {
        return approveStatus;
    }
}
