// Stand-in for the platform class kd.hr.hbp.common.util.HRObjectUtils: null/empty check for any value.
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * Null, or an empty string, array, collection (entries, multi-basedata) or map. Any other
     * value, a data object or a number included, is not empty.
     */
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
