/*
 * Lets a user edit the publicity outcome of one person in an appointment and removal record. After
 * data binding, the per_entity row whose pubperid matches the pubperid show parameter is copied
 * into the one-row per_entity_rec entry, and that row's index is kept in the page cache. On
 * save_rec, beforeDoOperation first checks that the registration named by appremregid is not
 * terminated, then copies the edited fields back into that per_entity row. Once the save succeeds,
 * afterDoOperation rebuilds the copy and writes the same five fields onto the soecadm_pubper
 * record loaded by pubperid.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 任免记录的发布
 */
public class AppRemRecPubPlugin extends AbstractFormPlugin {


    /**
     * Looked up once when the class loads and shared by all instances; it is used only to read the
     * registration's validity status before a save.
     */
    private static final AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the caller passes already_open_edit_page as true the form opens read-only, while a
        // missing or false value keeps whatever status the caller chose; the value must be a
        // Boolean because it is cast directly.
        Object alreadyOpenEditPage = e.getFormShowParameter().getCustomParam("already_open_edit_page");
        if (alreadyOpenEditPage != null && (boolean) alreadyOpenEditPage) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEntity();
    }

    /**
     * Rebuilds per_entity_rec from scratch on each call, so running it after binding and again
     * after a save never stacks duplicate rows.
     */
    private void setEntity() {
        getModel().deleteEntryData("per_entity_rec");
        DynamicObjectCollection perEntity = getModel().getDataEntity(true).getDynamicObjectCollection("per_entity");

        Long pubPerId = (Long) getView().getFormShowParameter().getCustomParam("pubperid");
        for (int i = 0; i < perEntity.size(); i++) {
            // getLong returns a primitive, so the Long parameter is unboxed and rows are matched
            // by id value, not by object identity.
            if (perEntity.get(i).getLong("pubperid") == pubPerId) {
                // The matched row index is cached so that beforeDoOperation, which runs in a later
                // event, can write the edits back to the same per_entity row.
                getView().getPageCache().put("pubperIndex", String.valueOf(i));
                DynamicObject perDyn = (DynamicObject) perEntity.get(i);
                getModel().createNewEntryRow("per_entity_rec");
                // The id, name, number and position are copied for display only; only the last
                // five fields are written back on save.
                getModel().setValue("pubperid_rec", perDyn.get("pubperid"));
                getModel().setValue("pubpername_rec", perDyn.get("pubpername"));
                getModel().setValue("pubperno_rec", perDyn.get("pubperno"));
                getModel().setValue("aposname_rec", perDyn.get("aposname"));
                getModel().setValue("isrecfb_rec", perDyn.get("isrecfb"));
                getModel().setValue("isinitinvest_rec", perDyn.get("isinitinvest"));
                getModel().setValue("investsit_rec", perDyn.get("investsit"));
                getModel().setValue("notinvestrsn_rec", perDyn.get("notinvestrsn"));
                getModel().setValue("pubresult_rec", perDyn.get("pubresult"));

            }

        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //保存
        if ("save_rec".equals(operateKey) && operationResult.isSuccess()) {
            // Rebuilt first so that the copy reflects the per_entity values as they were saved
            // before it is read below.
            setEntity();

            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("soecadm_pubper");
            // The soecadm_pubper record is updated apart from the form's own save, keyed by the
            // same pubperid that picked the row.
            DynamicObject dyn = baseServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("pubperid"));
            DynamicObject newPubDyn = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("per_entity_rec").get(0);
            dyn.set("isrecfb", newPubDyn.get("isrecfb_rec"));
            dyn.set("isinitinvest", newPubDyn.get("isinitinvest_rec"));
            dyn.set("investsit", newPubDyn.get("investsit_rec"));
            dyn.set("notinvestrsn", newPubDyn.get("notinvestrsn_rec"));
            dyn.set("pubresult", newPubDyn.get("pubresult_rec"));
            baseServiceHelper.updateOne(dyn);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EntityOperate entityOperate = (EntityOperate) args.getSource();
        //保存
        if ("save_rec".equals(entityOperate.getOperateKey())) {
            Long appremregid = (Long) getView().getFormShowParameter().getCustomParam("appremregid");
            //任免登记表
            DynamicObject appRemRegInfo = appRemRegQueryService.getAppRemRegInfo(appremregid);
            String appRemStatus = appRemRegInfo.getString("validstatus");
            //任免状态 2 终止
            if ("2".equals(appRemStatus)) {
                // Cancelling stops save_rec entirely, so afterDoOperation never updates
                // soecadm_pubper for a terminated registration.
                getView().showErrorNotification(ResManager.loadKDString("任免登记已终止，无法保存。", "MotionCommonValidator_2", "sihc-soecadm-opplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // Relies on setEntity having found a matching row and cached its index; for
                // example, if the person is the third per_entity row the cache holds "2" and the
                // edits land on row 2.
                int index = Integer.parseInt(String.valueOf(getView().getPageCache().get("pubperIndex")));
                DynamicObject newPubDyn = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("per_entity_rec").get(0);
                // Copying the edited values into per_entity before the operation runs is what lets
                // the form's save persist them.
                getModel().setValue("isrecfb", newPubDyn.get("isrecfb_rec"), index);
                getModel().setValue("isinitinvest", newPubDyn.get("isinitinvest_rec"), index);
                getModel().setValue("investsit", newPubDyn.get("investsit_rec"), index);
                getModel().setValue("notinvestrsn", newPubDyn.get("notinvestrsn_rec"), index);
                getModel().setValue("pubresult", newPubDyn.get("pubresult_rec"), index);
            }
        }

    }
}
