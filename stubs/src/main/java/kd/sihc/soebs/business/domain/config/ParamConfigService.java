// Stand-in for the product-layer class kd.sihc.soebs.business.domain.config.ParamConfigService: the stored parameter configuration (soebs_sihcconfig).
package kd.sihc.soebs.business.domain.config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ParamConfigService {
    private static final ParamConfigService INSTANCE = new ParamConfigService();

    public static ParamConfigService getInstance() {
        return INSTANCE;
    }

    /** The configuration; a new unsaved one with the defaults when none is stored. */
    public DynamicObject getConfigDyn() {
        List<DynamicObject> all = Store.loadAll("soebs_sihcconfig");
        return all.isEmpty() ? Store.newObject("soebs_sihcconfig") : all.get(0);
    }
}
