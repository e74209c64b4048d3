/*
 * Gives each transfer originator a one-character string code, returned by getOriginator, running
 * from "1" to "3" in declaration order.
 */
package kd.sdk.hr.hdm.common.enums.transfer;

/**
 * 调动发起方（originator）；"0" 为人事发起（批量），不在此列
 */
public enum TransferOriginatorEnum {

    /** 调出方发起 */
    OUT("1"),
    /** 调入方发起 */
    IN("2"),
    /** 员工本人发起 */
    MY("3");

    private final String originator;

    TransferOriginatorEnum(String originator) {
        this.originator = originator;
    }

    public String getOriginator() {
        return originator;
    }
}
