/*
 * Collects the check failures of one bill as item key to message. Insertion order is kept, so both
 * renderings list failures in the order the checks wrote them.
 */
package kd.hr.hdm.business.application.transfer.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 校验上下文：校验项标识 → 校验不通过的提示，按写入顺序保存
 */
public class ValidateContext {

    /**
     * Writing an existing key again replaces its message but keeps the key's first position.
     */
    private final Map<String, String> validateResult = new LinkedHashMap<>(4);

    public Map<String, String> getValidateResult() {
        return validateResult;
    }

    /**
     * 全部提示合并为一条，以“；”分隔
     */
    public String map2String() {
        return String.join("；", validateResult.values());
    }

    /**
     * 全部提示逐项列出（校验项：提示），以换行分隔
     */
    public String complexMap2String() {
        return validateResult.entrySet().stream()
                .map(entry -> entry.getKey() + "：" + entry.getValue())
                .collect(Collectors.joining("\n"));
    }
}
