// Stand-in for the platform class kd.hr.hbp.common.util.HRMapUtils: null-safe map emptiness check.
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
