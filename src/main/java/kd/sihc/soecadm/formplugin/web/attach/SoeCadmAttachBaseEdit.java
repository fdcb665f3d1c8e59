/*
 * Form plugin for the attachment maintenance page that SoeCadmMaintainAttachUtils.openForm opens.
 * When a new record is created, it copies the bill id, entity number, attachment key and calling
 * page id from the JSON custom parameter into the model. After a save, it hides the standard
 * result message.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

public class SoeCadmAttachBaseEdit extends HRCoreBaseBillEdit implements SoeCadmAttachConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The info is parsed once and feeds all four fields, whose keys are the same ones openForm
        // uses to filter and save maintenance records.
        SoeCadmAttachInfo soeCadmAttachInfo = this.getSoeCadmAttachInfo();
        this.getModel().setValue(KEY_BILL_ID, soeCadmAttachInfo.getId());
        this.getModel().setValue(KEY_ENTITY_NUMBER, soeCadmAttachInfo.getEntityNumber());
        this.getModel().setValue(KEY_ATTACH_KEY, soeCadmAttachInfo.getAttachKey());
        this.getModel().setValue(KEY_MAINTAIN_PAGE_ID, soeCadmAttachInfo.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the save operation is affected; other operations keep their default result
        // messages.
        if (HRStringUtils.equals(operateKey, "save")) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        }
    }

    /**
     * The custom parameter must hold SoeCadmAttachInfo JSON. If it is absent, parseObject returns
     * null and afterCreateNewData fails on the first getter. It is read under the key openForm
     * puts it under (PARAM_KEY_ATTACH_INFO).
     */
    private SoeCadmAttachInfo getSoeCadmAttachInfo() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String info = (String) showParameter.getCustomParam(PARAM_KEY_ATTACH_INFO);
        return JSONObject.parseObject(info, SoeCadmAttachInfo.class);
    }
}
