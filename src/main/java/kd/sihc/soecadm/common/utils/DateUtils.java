package kd.sihc.soecadm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /** Now, on the server's clock. */
    public static Date getLocalDate() {
        return new Date();
    }

    public static String getLocalDateStr(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The date a text gives in the pattern; null when the text does not match it. */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
