/*
 * Runs a single-record form that always opens for editing and keeps "solidate" no later than
 * "verdate". Its page id is stored in the parent's page cache under "cachesolver" when the parent
 * is "soecadm_subcheck". A valid "solidate" also becomes the earliest date the "verdate" picker
 * offers. A successful "save" returns a fixed value to the parent.
 */
package kd.sihc.soecadm.formplugin.web.solver;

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

public class SolverFormPlugin extends AbstractFormPlugin {



    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
    }

    @Override
    public void registerListener(EventObject eve) {

    }

    @Override
    public void beforeBindData(EventObject eve) {
        // Forcing edit status before data binding means the form is editable no matter how the
        // caller set it.
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void afterBindData(EventObject eve) {
        IFormView parentView = getView().getParentView();
        String entityId1 = parentView.getEntityId();
        if ("soecadm_subcheck".equals(entityId1)) {
            // The "cachesolver" cache entry lets the parent view locate this page; the page id is
            // not cached for any other parent entity.
            parentView.getPageCache().put("cachesolver",getView().getPageId());
        }

    }

    @Override
    public void afterCreateNewData(EventObject eve) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs eve) {
        String name = eve.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getView().getModel();
        // Changes to other fields, including "verdate", pass through untouched.
        if (name.equals("solidate")) {
            Date newValue = (Date) eve.getChangeSet()[0].getNewValue();
            //拿到核查日期
            Date verDate = model.getDataEntity(true).getDate("verdate");
            DateEdit dateEdit = (DateEdit) view.getControl("verdate");
            // The rule fails only when both dates are present and "solidate" is strictly later.
            // Equal dates pass, and a null on either side passes too.
            if (null != verDate && null != newValue && newValue.compareTo(verDate) > 0) {
                String errorMessage = ResManager.loadKDString("“%s”核查日期应晚于征求日期。", "subcheckcommon_1", "sihc-soecadm-formplugin");
                view.showFieldTip(FormShowParamUtils.getFieldTip(errorMessage, "solidate"));
                // Setting the field to null re-enters this handler, where the null value skips the
                // check and reaches setMinDate.
                model.setValue("solidate", null);
                return ;
            } else {
                // With valid input, "verdate" can no longer be picked earlier than the new
                // "solidate".
                dateEdit.setMinDate(newValue);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        //获取到当前的操作名称
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // Only a successful "save" operation returns data, and the value sent is always 1.
            getView().returnDataToParent(1);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

}
