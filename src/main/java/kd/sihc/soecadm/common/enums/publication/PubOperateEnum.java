/*
 * Names the operations of the publication forms and lists. Each constant holds its operation key,
 * which in every case is the constant's name in lower case, and getCode returns it.
 */
package kd.sihc.soecadm.common.enums.publication;

/**
 * The operations of the publication forms and lists, by operation key.
 */
public enum PubOperateEnum {
    BAR_SAVE("bar_save"),
    BTN_SAVE("btn_save"),
    BAR_ENTERSAVE("bar_entersave"),
    BAR_PREVIEW("bar_preview"),
    BTN_PREVIEW("btn_preview"),
    BAR_PUSHPUB("bar_pushpub"),
    BTN_ENTERANDPUSH("btn_enterandpush"),
    BAR_ENTERANDPUSH("bar_enterandpush"),
    TBL_PUSHPUB("tbl_pushpub"),
    TBL_INPPUB("tbl_inppub"),
    BAR_ENTERRESULT("bar_enterresult"),
    BTN_RESULTOK("btn_resultok"),
    BAR_DOWNLOAD("bar_download"),
    WORD_DOWNLOAD("word_download"),
    PERM_DOWNLOAD("perm_download"),
    BAR_SUBMIT("bar_submit"),
    PERM_SUBMIT("perm_submit");

    /**
     * Code that looks up a constant from an operation key has to compare against this code,
     * because valueOf takes the upper-case constant name.
     */
    private final String code;

    PubOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
