/*
 * Edits data in a form opened from a parent page and reports back to that parent. It forces edit
 * status before binding. When the parent is a "soecadm_subcheck" page, it stores its own page id
 * in the parent's page cache. It stops the solidate date from being later than verdate and narrows
 * the verdate picker once solidate is accepted. After a successful save it returns the value 1 to
 * the parent.
 */
package kd.sihc.soecadm.formplugin.web.comver;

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

public class ComverFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {

    }

    @Override
    public void registerListener(EventObject eve) {

    }

    @Override
    public void beforeBindData(EventObject eve) {
        // Set before binding so the form opens editable whatever status the caller passed.
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void afterBindData(EventObject eve) {
        IFormView view = this.getView().getParentView();
        String entityId = view.getEntityId();
        if ("soecadm_subcheck".equals(entityId)){
            // Lets the parent page find this child page later by reading "cachecomver" from its
            // own cache.
            view.getPageCache().put("cachecomver", getView().getPageId());
        }
    }

    @Override
    public void afterCreateNewData(EventObject eve) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs eve) {
        String name = eve.getProperty().getName();
        IFormView view = getView();
        IDataModel model = view.getModel();
        if (name.equals("solidate")) {
            // Only the first change-set entry is read, as the field holds a single value.
            Date date = (Date) eve.getChangeSet()[0].getNewValue();
            Date verdate = model.getDataEntity(true).getDate("verdate");
            DateEdit dateControl = view.getControl("verdate");
            // The check needs both dates; equal dates pass because compareTo returns 0. Example:
            // solidate on the 10th with verdate on the 5th gives compareTo greater than 0, so a
            // tip is shown and solidate is cleared.
            if (null != verdate && null != date && date.compareTo(verdate) > 0) {
                String errorMessage = ResManager.loadKDString("“%s”核查日期应晚于征求日期。", "subcheckcommon_1", "sihc-soecadm-formplugin");
                view.showFieldTip(FormShowParamUtils.getFieldTip(errorMessage, "solidate"));
                model.setValue("solidate",null);
                return;
            }
            // After an accepted solidate, the verdate picker cannot go earlier than it; a cleared
            // solidate passes null here.
            dateControl.setMinDate(date);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Data goes back to the parent only after a save whose result exists and reports success.
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            getView().returnDataToParent(1);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
