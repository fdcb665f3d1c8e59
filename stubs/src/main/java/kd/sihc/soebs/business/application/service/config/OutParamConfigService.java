// Stand-in for the product-layer class kd.sihc.soebs.business.application.service.config.OutParamConfigService: the parameters of the stored soebs_sihcconfig.
package kd.sihc.soebs.business.application.service.config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OutParamConfigService {
    private static final String ENTITY = "soebs_sihcconfig";

    /** The stored parameters; while nobody has set them, each parameter has its field's default. */
    private static DynamicObject config() {
        List<DynamicObject> all = Store.loadAll(ENTITY);
        return all.isEmpty() ? Store.newObject(ENTITY) : all.get(0);
    }

    /** The configured value of a parameter (basedata as the object). */
    @SuppressWarnings("unchecked")
    public <T> T getConfigParamVal(String key) {
        return (T) config().get(key);
    }

    /** The configured value of a combo-type parameter. */
    public Object getConfigParamValByType(String key) {
        return config().getString(key);
    }
}
