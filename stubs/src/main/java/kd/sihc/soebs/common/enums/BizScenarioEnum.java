// Stand-in for the product-layer enum kd.sihc.soebs.common.enums.BizScenarioEnum: the business scenarios of word templates.
package kd.sihc.soebs.common.enums;

public enum BizScenarioEnum {
    STD_FORM("stdform"), ISSUE_DOCUMENT("issuedocument");

    private final String code;

    BizScenarioEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
