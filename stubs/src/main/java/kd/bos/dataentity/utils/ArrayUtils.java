// Stand-in for the platform class kd.bos.dataentity.utils.ArrayUtils: null-safe array emptiness checks.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
