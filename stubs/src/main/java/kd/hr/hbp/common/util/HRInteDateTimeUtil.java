// Stand-in for the platform class kd.hr.hbp.common.util.HRInteDateTimeUtil: formats a date field's value for display.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    /**
     * Display text of a date-time field of an entity (callers pass createtime/modifytime), in
     * the date-time form "yyyy-MM-dd HH:mm:ss"; an empty value gives "".
     */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
