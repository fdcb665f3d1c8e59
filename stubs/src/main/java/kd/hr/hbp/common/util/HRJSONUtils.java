// Stand-in for the platform class kd.hr.hbp.common.util.HRJSONUtils: JSON text to and from objects (fastjson).
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class HRJSONUtils {

    private HRJSONUtils() {
    }

    /** Reads JSON text as the given type; missing or bad JSON is reported as an IOException. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            throw new IOException("No JSON content to read as " + clazz.getName());
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException("Cannot read JSON as " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Writes an object as JSON text, null values included. */
    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect);
        } catch (JSONException e) {
            throw new IOException("Cannot write JSON: " + e.getMessage(), e);
        }
    }
}
