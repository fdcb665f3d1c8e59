// Stand-in for the product-layer class kd.sihc.soebs.business.domain.config.BakParamConfigService: the cadre pool parameters of the stored soebs_sihcconfig.
package kd.sihc.soebs.business.domain.config;

import kd.sihc.soebs.business.application.service.config.OutParamConfigService;

public class BakParamConfigService {
    /** Whether the move-into-pool process is in force. */
    public boolean getMovePoolStatus() {
        Object v = new OutParamConfigService().getConfigParamVal("movepoolstatus");
        return Boolean.TRUE.equals(v);
    }
}
