/*
 * Gives today's date truncated by HRDateTimeUtils, so comparisons with other truncated dates
 * ignore the time of day.
 */
package kd.hr.hdm.common.reg.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 转正公共工具
 */
public final class RegCommonUtil {

    private RegCommonUtil() {
    }

    /**
     * 当前日期（当天零点），用于按天计算的比较
     */
    public static Date getNowDate() {
        return HRDateTimeUtils.truncateDate(new Date());
    }
}
