// Stand-in for the HR platform class kd.hr.hbp.business.service.diff.HRPlugInProxyFactory: makes the proxy of an extension point.
package kd.hr.hbp.business.service.diff;

import java.util.Map;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Map<String, Object> filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
