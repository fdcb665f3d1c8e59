// Stand-in for the product-layer enum kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum: kinds of licence prompts.
package kd.sihc.soebs.common.enums.cert;

public enum HRCertPromptInfoTypeEnum {
    NORMAL("normal"), EXPIRING("expiring"), OVERRUN("overrun");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
