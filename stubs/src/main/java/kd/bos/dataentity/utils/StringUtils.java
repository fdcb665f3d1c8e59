// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: null-safe string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null or zero length. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, empty or whitespace only. */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Text after the first separator; "" when the separator is absent. */
    public static String substringAfter(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(s, separator);
    }
}
