/*
 * Pairs each billstatus letter with its description. getEnumByKey maps a letter back to its
 * constant, and getDesc gives the text.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 单据状态：billstatus 的取值与其描述
 */
public enum BillStatusEnum {

    TEMPSAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "审批通过"),
    APPROVING("D", "审批中"),
    UNPASS("E", "审批不通过"),
    DISCARD("F", "已废弃"),
    RESUBMIT("G", "待重新提交");

    private final String key;

    private final String desc;

    BillStatusEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按单据状态值取枚举，未知值返回 null
     */
    public static BillStatusEnum getEnumByKey(String key) {
        for (BillStatusEnum value : values()) {
            // Keys are non-null literals, so a null key falls through to null. Here "D" is
            // approving and "G" awaits resubmission, unlike RegBillStatusEnum.
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
