/*
 * Increments counters stored as strings: " 4 " trims to "4" and becomes "5", and a blank or null
 * counts as "0". Non-numeric text throws NumberFormatException. Each date format call builds its
 * own SimpleDateFormat, and the versioned field list is shared and unmodifiable.
 */
package kd.hr.hdm.common.transfer.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * 调动公共方法
 */
public final class TransferCommonUtil {

    /**
     * 数字字符串加一，空值按 "0" 计，如 "0" → "1"
     */
    public static final Function<String, String> STRINGADDONE = value ->
            String.valueOf(Integer.parseInt(value == null || value.trim().isEmpty() ? "0" : value.trim()) + 1);

    /**
     * 日期格式化到天（yyyy-MM-dd），空日期为空串
     */
    public static final Function<Date, String> formatDate = date ->
            date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);

    /**
     * 带版本的组织、岗位字段：其值为版本（vid）对象，字段名加 "bo" 为对应的业务对象（boid）
     */
    private static final List<String> FEILD_LIST = Collections.unmodifiableList(Arrays.asList(
            "aorg", "aposition", "bb_po_adminorg", "bb_po_position", "ba_po_adminorg", "ba_po_position",
            "ba_a_manageadminorg"));

    private TransferCommonUtil() {
    }

    /**
     * Returns the shared unmodifiable list; a caller that needs more fields must copy it first.
     */
    public static List<String> getFieldList() {
        return FEILD_LIST;
    }
}
