/*
 * getName returns the code written to transferstage, "0" or "2", not a display name.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 调动阶段（transferstage）
 */
public enum TransferStageEnum {

    /** 初始阶段 */
    INIT("0"),
    /** 第二阶段：调入方同意后调出方审批 */
    TWO("2");

    private final String name;

    TransferStageEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
