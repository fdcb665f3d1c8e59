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
}
