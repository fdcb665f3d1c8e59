// Stand-in for the product-layer class kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl: the licence check; no licence is installed, so it always refuses.
package kd.sihc.soebs.business.application.impl.cert;

import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

public class SIHCCertApplicationServiceImpl {
    public CertResDTO<String> verifyCertCount(String appId, String formId) {
        return new CertResDTO<>(false, "没有可用的许可，请联系管理员。", null);
    }
}
