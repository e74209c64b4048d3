// Stand-in for the HR platform's DateUtils: date text to Date.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

public class DateUtils {

    /** "yyyy-MM-dd" (or with " HH:mm:ss") to a Date; null or empty text gives null. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
