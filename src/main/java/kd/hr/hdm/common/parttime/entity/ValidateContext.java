package kd.hr.hdm.common.parttime.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

/**
 * Results of the business checks run on one piece of data: the most severe range recorded so far
 * (VALIDATE_PASS until a check records something) and the messages keyed by their check code.
 */
public class ValidateContext {

    private ValidateRangeEnum range = ValidateRangeEnum.VALIDATE_PASS;

    private final Map<String, String> validateResult = new LinkedHashMap<>();

    public ValidateRangeEnum getRange() {
        return range;
    }

    public Map<String, String> getValidateResult() {
        return validateResult;
    }

    /**
     * Records one message under its code; a milder range never lowers the one already recorded.
     */
    public void setResult(ValidateRangeEnum range, String code, String msg) {
        if (range.ordinal() > this.range.ordinal()) {
            this.range = range;
        }
        validateResult.put(code, msg);
    }

    /**
     * All recorded messages in recording order, one per line.
     */
    public String map2String() {
        return String.join("\r\n", validateResult.values());
    }
}
