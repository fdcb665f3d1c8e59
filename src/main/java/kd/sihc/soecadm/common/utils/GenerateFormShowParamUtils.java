package kd.sihc.soecadm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Show parameters of the platform's common dialogs.
 */
public class GenerateFormShowParamUtils {
    /** The operation result dialog listing the messages under a title. */
    public static FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> messages,
        boolean success) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messageList", new ArrayList<>(messages));
        parameter.setCustomParam("isSuccess", success);
        return parameter;
    }
}
