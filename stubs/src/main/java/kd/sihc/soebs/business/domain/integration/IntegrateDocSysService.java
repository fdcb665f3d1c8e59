// Stand-in for the product-layer class kd.sihc.soebs.business.domain.integration.IntegrateDocSysService: whether the document (publication) system is integrated, from the stored soebs_sihcconfig.
package kd.sihc.soebs.business.domain.integration;

import kd.sihc.soebs.business.application.service.config.OutParamConfigService;

public class IntegrateDocSysService {
    private static final IntegrateDocSysService INSTANCE = new IntegrateDocSysService();

    public static IntegrateDocSysService getInstance() {
        return INSTANCE;
    }

    public Boolean isIntegrationPubSys() {
        Object v = new OutParamConfigService().getConfigParamVal("integratepubsys");
        return Boolean.TRUE.equals(v);
    }
}
