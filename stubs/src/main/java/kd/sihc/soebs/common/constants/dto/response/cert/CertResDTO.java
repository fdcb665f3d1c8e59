// Stand-in for the product-layer class kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO: the answer of a licence check.
package kd.sihc.soebs.common.constants.dto.response.cert;

import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

public class CertResDTO<T> extends ResponseDTO<T> {
    private static final long serialVersionUID = 1L;

    public CertResDTO(boolean success, String message, T result) {
        super(success, message, result);
    }
}
