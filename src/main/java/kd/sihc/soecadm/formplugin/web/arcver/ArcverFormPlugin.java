/*
 * Backs a dialog holding a solidate and a verdate, opened in edit status. When its parent is a
 * soecadm_subcheck view, it stores its own page id in the parent's page cache under "cachearcver".
 * Changing solidate either rejects a value later than verdate or makes it the earliest selectable
 * verdate. A successful save reports back to the parent.
 */
package kd.sihc.soecadm.formplugin.web.arcver;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.util.FormShowParamUtils;

/**
 * The type Arcver form plugin.
 */
public class ArcverFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
    }

    @Override
    public void registerListener(EventObject eve) {
    }

    @Override
    public void beforeBindData(EventObject eve) {
        // The status is set to EDIT before binding, so the form opens editable whatever status the
        // caller gave.
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void afterBindData(EventObject eve) {
        IFormView parentView = this.getView().getParentView();
        String entityId = parentView.getEntityId();
        if ("soecadm_subcheck".equals(entityId)) {
            // Only a soecadm_subcheck parent gets this entry; other parent entities get nothing
            // cached.
            parentView.getPageCache().put("cachearcver", this.getView().getPageId());
        }
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs eve) {
        String name = eve.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        if (name.equals("solidate")) {
            Date newValue = (Date) eve.getChangeSet()[0].getNewValue();
            Date verDate = model.getDataEntity(true).getDate("verdate");
            DateEdit dateEdit = (DateEdit) view.getControl("verdate");
            // The check runs only when both dates are set; if either is null, the new value is
            // accepted as it is.
            if (null != verDate && null != newValue) {
                // Example: a solidate on the 10th with a verdate on the 5th compares greater than
                // zero and is rejected; equal dates pass.
                if(newValue.compareTo(verDate) > 0){
                    String errorMessage = ResManager.loadKDString("“%s”核查日期应晚于征求日期。", "subcheckcommon_1", "sihc-soecadm-formplugin", new Object[0]);
                    view.showFieldTip(FormShowParamUtils.getFieldTip(errorMessage, "solidate"));
                    // Clearing solidate and returning leaves verdate's minimum date unchanged.
                    model.setValue("solidate",null);
                    return;
                }
            }
            // A null new value also reaches this line and is passed on as the minimum date.
            dateEdit.setMinDate(newValue);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // Only a successful save returns data to the parent, and the value 1 is the whole payload.
            this.getView().returnDataToParent(1);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
