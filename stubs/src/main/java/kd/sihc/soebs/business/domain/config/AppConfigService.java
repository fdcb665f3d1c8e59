// Stand-in for the product-layer class kd.sihc.soebs.business.domain.config.AppConfigService: the application switches of the stored soebs_sihcconfig.
package kd.sihc.soebs.business.domain.config;

import kd.sihc.soebs.business.application.service.config.OutParamConfigService;

public class AppConfigService {
    private static final AppConfigService INSTANCE = new AppConfigService();

    public static AppConfigService getInstance() {
        return INSTANCE;
    }

    /** Whether publications are written from a publication template. */
    public Boolean getIsPubTmpl() {
        Object v = new OutParamConfigService().getConfigParamVal("ispubtmpl");
        return Boolean.TRUE.equals(v);
    }
}
