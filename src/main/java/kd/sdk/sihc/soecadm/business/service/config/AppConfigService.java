package kd.sdk.sihc.soecadm.business.service.config;

import kd.sihc.soebs.business.application.service.config.OutParamConfigService;

/**
 * The app's configuration.
 */
public class AppConfigService {
    /** How a person's processes are shown on a registration: "2" reminds on the bill, other values not. */
    public String getOrgProcessRule() {
        return (String) new OutParamConfigService().getConfigParamValByType("orgprocessrule");
    }
}
