// Stand-in for the platform class kd.bos.util.StringUtils: null-safe string checks.
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    /** Not null and not zero length. */
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
