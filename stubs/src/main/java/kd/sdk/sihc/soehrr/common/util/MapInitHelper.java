// Stand-in for the product-layer class kd.sdk.sihc.soehrr.common.util.MapInitHelper: builds a mutable map from key, value pairs.
package kd.sdk.sihc.soehrr.common.util;

import java.util.HashMap;
import java.util.Map;

public final class MapInitHelper {
    private MapInitHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        Map<K, V> map = new HashMap<>(keyValues.length);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
