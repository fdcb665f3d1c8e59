/*
 * Names the operations of the appointment-conversation input: opening it from the list, the
 * dialog's save and complete buttons, and single and multi-row save and complete. Each constant
 * carries the operation key that getCode returns.
 */
package kd.sihc.soecadm.common.enums.convo;

/**
 * 任职谈话操作：填写弹窗的按钮与列表上执行的操作
 */
public enum ConvoOperateEnum {
    /** 列表：填写任职谈话 */
    INPUT("inpconvo"),
    /** 弹窗：保存 */
    BTN_SAVE("btn_save"),
    /** 弹窗：完成 */
    BTN_COMPL("btn_compl"),
    /** 列表：单条保存 */
    SINGLE_SAVE("single_save"),
    /** 列表：单条完成 */
    SINGLE_COMPL("single_compl"),
    /** 列表：多条保存 */
    MULTI_SAVE("multi_save"),
    /** 列表：多条完成 */
    MULTI_COMPL("multi_compl");

    private final String code;

    ConvoOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
