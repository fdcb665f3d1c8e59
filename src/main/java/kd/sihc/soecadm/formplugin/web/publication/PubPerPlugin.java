/*
 * Drives the detail page of one pending publication person. preOpenForm loads the record by
 * primary key to set the caption. It switches the page to view status for activity statuses "1" to
 * "3", unless an "openfromrec" parameter forces edit status. beforeBindData shows or hides the
 * push button, the "inputlb" control and "flex_result". It also embeds "soecadm_pubper_info" into
 * "flex_pubbat" with a status derived by the same rules. Successful operations other than
 * "refresh" are handed to operateService.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soebs.business.domain.integration.IntegrateDocSysService;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;

/**
 * 任前公示详情页面插件
 */
@Deprecated
public class PubPerPlugin extends AbstractFormPlugin {

    private static final IPubQueryService pubQueryService = new PubQueryService();
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();
    /**
     * Activity statuses for which the person and the embedded batch info open read-only.
     */
    private static final List<String> ACTIVITY_STATUS_LIST = new ArrayList<>();
    static{
        ACTIVITY_STATUS_LIST.add("1");
        ACTIVITY_STATUS_LIST.add("2");
        ACTIVITY_STATUS_LIST.add("3");
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter)args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // The pk id is cast to Long and the loaded record is used directly for caption and status.
        DynamicObject pubPer = pubQueryService.getPubPerByPubPerId((Long) pkId);
        formShowParameter.setCaption(ResManager.loadKDString("待公示人员-%s","PubPerPlugin_0","sihc-soecadm-formplugin",pubPer.getString("fullname")));
        String status = pubPer.getString("activitystatus");
        if(ACTIVITY_STATUS_LIST.contains(status)){
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        // "openfromrec" is checked last, so it overrides the view status set just above.
        if(formShowParameter.getCustomParam("openfromrec") != null){
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        Boolean integrationOASys = IntegrateDocSysService.getInstance().isIntegrationPubSys();
        // The enter-and-push button is visible only when isIntegrationPubSys returns true.
        this.getView().setVisible(integrationOASys,PubOperateEnum.BAR_ENTERANDPUSH.getCode());
        String activityStatus = this.getModel().getDataEntity(true).getString("activitystatus");
        this.getView().setVisible("3".equals(activityStatus),"inputlb");
        pubBatFlexHandle(activityStatus);
        resultFlexHandle();
        // 设置标题
        Label label = this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("待公示人员","PubPerPlugin_1","sihc-soecadm-formplugin"));
    }

    private void resultFlexHandle(){
        // A batch id of 0 is treated as no batch, hiding the result panel without a query.
        long pubBatId = this.getModel().getDataEntity(true).getLong("pubbatid");
        if(0L == pubBatId){
            this.getView().setVisible(Boolean.FALSE,"flex_result");
            return;
        }
        DynamicObject pubBat = pubQueryService.getPubBatById(pubBatId);
        // The result panel shows only when the linked batch's pubstatus is "3".
        this.getView().setVisible("3".equals(pubBat.getString("pubstatus")),"flex_result");
    }

    private void pubBatFlexHandle(String activityStatus){
        BillShowParameter showParameter = new BillShowParameter();
        // Read through getValue with a null check, so a missing batch leaves the embedded form
        // without a pk id.
        Long pubBatId = (Long)this.getModel().getValue("pubbatid");
        if(Objects.nonNull(pubBatId) && 0L != pubBatId){
            showParameter.setPkId(pubBatId);
        }
        showParameter.setFormId("soecadm_pubper_info");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(formShowParameter.getCustomParam("openfromrec") != null){
            showParameter.setCustomParam("openfromrec","soecadm_appremrec");
        }
        // Status rules: host in view status gives VIEW; otherwise statuses "1".."3" give VIEW and
        // others EDIT, and "openfromrec" then forces EDIT, e.g. host EDIT, status "2" with
        // openfromrec gives EDIT.
        if(OperationStatus.VIEW.equals(status)){
            showParameter.setStatus(OperationStatus.VIEW);
        }else {
            if(ACTIVITY_STATUS_LIST.contains(activityStatus)){
                showParameter.setStatus(OperationStatus.VIEW);
            } else {
                showParameter.setStatus(OperationStatus.EDIT);
            }
            if(formShowParameter.getCustomParam("openfromrec") != null){
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        // The embedded form renders inside the "flex_pubbat" container of this page.
        Optional.ofNullable(showParameter.getOpenStyle()).ifPresent(style -> {
            style.setTargetKey("flex_pubbat");
            style.setShowType(ShowType.InContainer);
        });
        // The embedded form receives the host view's page id as pageId.
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Refresh results skip the delegated follow-up processing.
        if("refresh".equals(args.getOperateKey())) return;
        if(args.getOperationResult().isSuccess()){
            operateService.pubPerOperationExecution(args,this.getView());
        }
    }
}
