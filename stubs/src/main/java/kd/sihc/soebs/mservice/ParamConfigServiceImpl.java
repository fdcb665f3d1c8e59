// Stand-in for the product-layer micro-service kd.sihc.soebs IParamConfigService: parameters read from the stored soebs_sihcconfig.
package kd.sihc.soebs.mservice;

import kd.sihc.soebs.business.application.service.config.OutParamConfigService;

public class ParamConfigServiceImpl {
    /** The motion management mode ("0": one bill; otherwise motion and pre-bill). */
    public String getMotionManageConfig() {
        Object v = new OutParamConfigService().getConfigParamValByType("motionmanage");
        return v == null ? null : v.toString();
    }
}
