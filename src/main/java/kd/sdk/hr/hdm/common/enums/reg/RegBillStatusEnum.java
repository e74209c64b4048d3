/*
 * Pairs each registration bill status code with its display name. getCode gives the stored letter,
 * and getName maps a letter back to the name.
 */
package kd.sdk.hr.hdm.common.enums.reg;

/**
 * 转正单据状态：单据在审批流程中的位置
 */
public enum RegBillStatusEnum {

    TEMPSTORAGE("A", "暂存"),
    ALREADYSUBMIT("B", "已提交"),
    APPROVEPASSED("C", "审批通过"),
    /**
     * Here "D" awaits resubmission and "G" is approving, the reverse of BillStatusEnum, so codes
     * from the two enums must not be mixed.
     */
    WAITRESUBMIT("D", "待重新提交"),
    APPROVEREJECTED("E", "审批不通过"),
    ABANDONED("F", "已废弃"),
    APPROVING("G", "审批中");

    private final String code;

    private final String name;

    RegBillStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按状态编码取状态名称，未知编码返回 null
     */
    public static String getName(String code) {
        for (RegBillStatusEnum value : values()) {
            // Codes are literals, so a null code yields null rather than throwing.
            if (value.code.equals(code)) {
                return value.name;
            }
        }
        return null;
    }
}
