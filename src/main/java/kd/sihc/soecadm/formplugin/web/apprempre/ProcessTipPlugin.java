/*
 * Shows a brief process-progress note by copying the opener's processInfo custom parameter into
 * the content field when new data is created.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 流程进度简要提示
 */
public class ProcessTipPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String processInfo = (String)getView().getFormShowParameter().getCustomParam("processInfo");
        getView().getModel().setValue("content",processInfo);
    }
}
