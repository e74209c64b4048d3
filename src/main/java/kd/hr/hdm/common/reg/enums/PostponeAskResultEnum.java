/*
 * Maps each feedback code to its display name. Only getName reads the name, by a linear scan of
 * the three constants.
 */
package kd.hr.hdm.common.reg.enums;

/**
 * 延期询问结果：HR 延期转正后员工对延期的反馈
 */
public enum PostponeAskResultEnum {

    PENDING_FEEDBACK("1010", "待反馈"),
    AGREE("1020", "同意延期"),
    DISAGREE("1030", "不同意延期");

    private final String code;

    private final String name;

    PostponeAskResultEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取名称，未知编码返回 null
     */
    public static String getName(String code) {
        for (PostponeAskResultEnum value : values()) {
            // value.code always comes from a literal, so a null code yields null rather than an
            // exception.
            if (value.code.equals(code)) {
                return value.name;
            }
        }
        return null;
    }
}
