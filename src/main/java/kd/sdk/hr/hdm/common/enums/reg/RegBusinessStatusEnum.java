/*
 * Gives each regularization business status a four-digit string code, returned by getCode; the
 * codes rise from 1010 to 1050 in declaration order.
 */
package kd.sdk.hr.hdm.common.enums.reg;

/**
 * 转正业务状态（登记状态）：待转正 → 转正待生效 → 已转正 / 不予转正；同步失败时为转正中，终止后为终止转正
 */
public enum RegBusinessStatusEnum {

    WAIT_REG("1010"),
    REGING("1020"),
    REG_PENDINGTOBEVALID("1030"),
    TERMINATE_REG("1035"),
    ALREADY_REGED("1040"),
    REJECT_REG("1050");

    private final String code;

    RegBusinessStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
