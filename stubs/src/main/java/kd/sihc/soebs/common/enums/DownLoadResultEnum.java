// Stand-in for the product-layer enum kd.sihc.soebs.common.enums.DownLoadResultEnum: the result codes of a word download.
package kd.sihc.soebs.common.enums;

public enum DownLoadResultEnum {
    SUCCESS(200), FAIL(500);

    private final int code;

    DownLoadResultEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
