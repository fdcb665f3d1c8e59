package kd.sihc.soecadm.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据编号与名称的转换
 */
public class NumberNameConvertUtils {

    /** Id to name of each object, in the given order. */
    public static Map<Long, String> getIdNameMap(DynamicObject[] objects) {
        Map<Long, String> idNameMap = new LinkedHashMap<>(objects.length);
        for (DynamicObject object : objects) {
            idNameMap.put(object.getLong("id"), object.getString("name"));
        }
        return idNameMap;
    }

    /** Id to (bill number, name) of each object. */
    public static Map<Long, Pair<String, String>> getIdBllNoNameMap(DynamicObject[] objects) {
        Map<Long, Pair<String, String>> map = new LinkedHashMap<>(objects.length);
        for (DynamicObject object : objects) {
            map.put(object.getLong("id"), Pair.of(object.getString("billno"), name(object)));
        }
        return map;
    }

    /** Bill number to name of each object. */
    public static Map<String, String> getNumberNameMap(DynamicObject[] objects) {
        Map<String, String> map = new LinkedHashMap<>(objects.length);
        for (DynamicObject object : objects) {
            map.put(object.getString("billno"), name(object));
        }
        return map;
    }

    /** The object's name, or the full name a query selected in its place. */
    private static String name(DynamicObject object) {
        return object.containsProperty("name") ? object.getString("name") : object.getString("fullname");
    }
}
