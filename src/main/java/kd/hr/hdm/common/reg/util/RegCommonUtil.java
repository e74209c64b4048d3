package kd.hr.hdm.common.reg.util;

import java.util.Calendar;
import java.util.Date;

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
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
