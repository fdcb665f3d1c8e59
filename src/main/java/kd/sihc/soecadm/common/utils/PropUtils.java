package kd.sihc.soecadm.common.utils;

/**
 * 字段路径拼接
 */
public class PropUtils {
    /** The path of the id of basedata field key, e.g. "org.id". */
    public static String getIdDot(String key) {
        return key + ".id";
    }

    /** The path of the name of basedata field key, e.g. "org.name". */
    public static String getNameDot(String key) {
        return key + ".name";
    }
}
