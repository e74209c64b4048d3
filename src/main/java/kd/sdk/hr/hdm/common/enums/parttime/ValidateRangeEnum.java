package kd.sdk.hr.hdm.common.enums.parttime;

/**
 * Outcome of a business check recorded in a ValidateContext, from the mildest to the most severe:
 * the declaration order is the severity order.
 */
public enum ValidateRangeEnum {

    VALIDATE_PASS("0"),

    VALIDATE_WARN("1"),

    VALIDATE_CONFIRM("2"),

    VALIDATE_ERROR("3");

    private final String range;

    ValidateRangeEnum(String range) {
        this.range = range;
    }

    public String getRange() {
        return range;
    }
}
