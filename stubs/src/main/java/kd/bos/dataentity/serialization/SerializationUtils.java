// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON (fastjson) and Base64 Java serialisation of values.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    private SerializationUtils() {
    }

    /** JSON text of the value, null map values kept and no "$ref" back-references. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Reads JSON text as the given type; null or blank text gives null. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /** Java-serialises the value (it must be Serializable) and encodes the bytes as Base64. */
    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialise " + (value == null ? "null" : value.getClass().getName()), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Reverse of serializeToBase64; null or blank text gives null. */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(base64.trim());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot deserialise Base64 value", e);
        }
    }
}
