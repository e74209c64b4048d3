/*
 * Each level carries a lowercase code, read through getCode; the enum holds no other data.
 */
package kd.hr.hdm.common.reg.enums;

/**
 * 转正单校验结果的级别，作为校验结果 Map 的键
 */
public enum RegBillServiceEnum {

    WARNING("warning"),
    ERROR("error");

    private final String code;

    RegBillServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
