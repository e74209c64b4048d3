/*
 * Maps each regularization bill type to the string code that getStatus returns, from "1" to "3" in
 * declaration order.
 */
package kd.sdk.hr.hdm.common.enums.reg;

/**
 * 转正单类型：员工申请、HR发起、直接转正（提交即生效）
 */
public enum RegBillTypeEnum {

    EMP("1"),
    HR("2"),
    QUICKSINGLE("3");

    private final String status;

    RegBillTypeEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
