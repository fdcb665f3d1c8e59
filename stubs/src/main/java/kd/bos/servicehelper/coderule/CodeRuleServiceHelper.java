// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers bills of an entity as PREFIX-yyyyMMdd-NNNN.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> SERIALS = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The data and orgId arguments are ignored here, so the number never follows a configured
     * coding rule as the platform's does.
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject data, String orgId) {
        int serial = SERIALS.merge(entityNumber, 1, Integer::sum);
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        return String.format("%s-%s-%04d", prefix, new SimpleDateFormat("yyyyMMdd").format(new Date()), serial);
    }
}
