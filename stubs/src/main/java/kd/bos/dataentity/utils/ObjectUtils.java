// Stand-in for the platform class kd.bos.dataentity.utils.ObjectUtils: null/empty check for any value.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null, or an empty string, array, collection or map. */
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
