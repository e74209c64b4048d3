// Stand-in for the HR platform's HRDateTimeUtils: day-level date arithmetic, comparison and text.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HRDateTimeUtils {

    /** The date at 00:00:00.000 of its day; null stays null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** True when a's day is after b's day. */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    /** True when a's day is before b's day. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    /** True when both dates fall on the same day, or both are null. */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return truncateDate(a).equals(truncateDate(b));
    }

    public static Date getNowDate() {
        return new Date();
    }

    /** True when the date is not later than the current time. */
    public static boolean isBeforeOrEqualNow(Date date) {
        return date.compareTo(new Date()) <= 0;
    }

    public static Date addDay(Date date, long days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, (int) days);
        return cal.getTime();
    }

    /** Formats with the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** Whole days from one day to the other ("d"), negative when to lies before from. */
    public static long dateDiff(String unit, Date from, Date to) {
        if (!"d".equals(unit)) {
            throw new IllegalArgumentException("unsupported unit " + unit);
        }
        Calendar start = Calendar.getInstance();
        start.setTime(truncateDate(from));
        Calendar end = Calendar.getInstance();
        end.setTime(truncateDate(to));
        // Offsets keep a daylight-saving change from cutting a day short.
        long startMillis = start.getTimeInMillis() + start.get(Calendar.ZONE_OFFSET) + start.get(Calendar.DST_OFFSET);
        long endMillis = end.getTimeInMillis() + end.get(Calendar.ZONE_OFFSET) + end.get(Calendar.DST_OFFSET);
        return TimeUnit.MILLISECONDS.toDays(endMillis - startMillis);
    }
}
