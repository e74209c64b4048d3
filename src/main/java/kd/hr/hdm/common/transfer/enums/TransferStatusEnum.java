/*
 * getStatus gives the code stored in transferstatus, "0", "1" or "3"; there is no lookup from a
 * code back to its constant.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 调动状态（transferstatus）
 */
public enum TransferStatusEnum {

    /** 待调动 */
    TO_TRANSFER("0"),
    /** 调动中 */
    TRANSFERING("1"),
    /** 调动终止 */
    TRANSFER_TERM("3");

    private final String status;

    TransferStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
