package kd.sdk.hr.hdm.common.enums.parttime;

/**
 * 兼职状态（parttimestatus）。"-1" 失效 is written as a literal by the callers.
 */
public enum PartTimeStatusEnum {

    /**
     * 待兼职：单据已生效，人事变动尚未同步完成
     */
    PROCESS("0"),

    /**
     * 已兼职：人事变动同步成功
     */
    ALREADY("1");

    private final String code;

    PartTimeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
