// Stand-in for the product-layer class kd.sihc.soebs.business.application.service.config.OutParamConfigService: the parameters of the stored soebs_sihcconfig.
package kd.sihc.soebs.business.application.service.config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OutParamConfigService {
    private static final String ENTITY = "soebs_sihcconfig";

    private static DynamicObject config() {
        List<DynamicObject> all = Store.loadAll(ENTITY);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The configured value of a parameter (basedata as the object), null when nothing is configured. */
    @SuppressWarnings("unchecked")
    public <T> T getConfigParamVal(String key) {
        DynamicObject config = config();
        return config == null ? null : (T) config.get(key);
    }

    /** The configured value of a combo-type parameter. */
    public Object getConfigParamValByType(String key) {
        DynamicObject config = config();
        return config == null ? null : config.getString(key);
    }
}
