/*
 * Shows the review page of an appointment record, always in view status. Once the data is bound,
 * it embeds the soecadm_appremrec_view form into the flexpanelap24 container. It passes that form
 * the record id, its appremregid, its print template id and the type parameter taken from the
 * parent view, which therefore must exist.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 到岗记录审核页面 表单插件
 */
public class AppRemRecAuditPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject appRemRecDy = this.getModel().getDataEntity();
        String printTemplateId = this.getModel().getDataEntity().getString("printtemplateid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_appremrec_view");
        formShowParameter.setCustomParam("id",appRemRecDy.getLong("id"));
        formShowParameter.setCustomParam("appremregid",appRemRecDy.getLong("appremregid"));
        formShowParameter.setCustomParam("printtplid",printTemplateId);
        // type is forwarded from the parent view's custom parameters, not from this page's own.
        formShowParameter.setCustomParam("type",this.getView().getParentView().getFormShowParameter().getCustomParam("type"));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap24");
        this.getView().showForm(formShowParameter);
    }


}
