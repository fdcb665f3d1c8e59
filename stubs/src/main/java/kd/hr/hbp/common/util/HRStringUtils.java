// Stand-in for the platform class kd.hr.hbp.common.util.HRStringUtils: null-safe string helpers of the HR layer.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null, empty or blank (whitespace only). */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Text before the last separator; the whole text when the separator is absent. */
    public static String substringBeforeLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, separator);
    }
}
