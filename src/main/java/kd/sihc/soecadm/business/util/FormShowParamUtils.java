package kd.sihc.soecadm.business.util;

import kd.bos.form.field.FieldTip;

/**
 * 表单展示相关的工具
 */
public class FormShowParamUtils {

    /**
     * 字段提示
     *
     * @param message 提示信息
     * @param fieldKey 字段标识
     * @return 字段提示
     */
    public static FieldTip getFieldTip(String message, String fieldKey) {
        FieldTip fieldTip = new FieldTip(fieldKey, message);
        fieldTip.setSuccess(false);
        return fieldTip;
    }
}
