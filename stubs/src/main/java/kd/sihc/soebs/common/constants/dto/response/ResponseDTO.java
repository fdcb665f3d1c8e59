// Stand-in for the product-layer class kd.sihc.soebs.common.constants.dto.response.ResponseDTO: a service's answer: success, message, result.
package kd.sihc.soebs.common.constants.dto.response;

import java.io.Serializable;

public class ResponseDTO<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private T result;

    public ResponseDTO() {
    }

    public ResponseDTO(boolean success, String message, T result) {
        this.success = success;
        this.message = message;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }
}
