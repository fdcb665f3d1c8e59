/*
 * Drives a read-only preview page for one record of entity soecadm_appremrec, whose id arrives as
 * the custom parameter "id". On creation it picks a print template id, shows the rendered print in
 * the iframe "iframeap" and loads the workflow approval records. After binding it adjusts toolbar
 * and panel visibility from bill status, a config flag, permissions and a "type" parameter.
 * Toolbar clicks are checked first in beforeItemClick and then dispatched in itemClick, where
 * submit may pass through a confirm dialog before the "submit" operation runs. The page cache key
 * "printtplid" carries the chosen template id from afterCreateNewData or propertyChanged to
 * executeSubmitOperate, which saves it on the record.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.config.ParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.PrintTemplateExternalService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 任免建议 预览界面
 *
 */
public class AppRemRecPreviewBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 提交审批
     * */
    private static final String ITEM_SUBMIT_FOR_APPROVAL = "3MU2K63F5P5Q";

    /**
     * Services are looked up once when the class loads and are shared by every plugin instance.
     */
    private static final AppRemRegQueryService appRemRegQueryService =  ServiceFactory.getService(AppRemRegQueryService.class);
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    private static final AppRemRecApplicationService appRemRecService = ServiceFactory.getService(AppRemRecApplicationService.class);


    /**
     * Without these registrations neither the toolbar click handlers nor beforeF7Select would fire
     * for this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加面板点击事件
        this.addItemClickListeners("toolbarap");
        // 打印模版F7点击事件
        BasedataEdit printTemplate = this.getView().getControl("printtemplate");
        printTemplate.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the page when it opens; the template id is chosen by bill status, and the iframe,
     * field and cache are set only when that id is non-empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 任免建议Id
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        // Starts empty so that a status branch yielding no id leaves the preview unset by the
        // check below.
        String printTemplateId = "";
        //查询任免建议
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=",  appRemRecId));
        String billStatus = appRemRecDy.getString("billstatus");
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            // 暂存的单据 ,显示任免信息登记点击预览传入的printTemplateId
            printTemplateId = (String)this.getView().getFormShowParameter().getCustomParam("printtplid");
        } else {
            //生成建议表成功之后的单据，打开预览时要显示实际的选择模板(printtemplateid)，不能根据校验显示。
            printTemplateId = appRemRecDy.getString("printtemplateid");
        }

        // The record and cache hold the template id, while the field needs the basedata id, so
        // getIdByTemplateId converts one to the other; propertyChanged does the reverse through
        // the "metaId" entry.
        if(ObjectUtils.isNotEmpty(printTemplateId)){
            this.getModel().setValue("printtemplate", PrintTemplateExternalService.getIdByTemplateId("soecadm_appremrec", printTemplateId));
            //查看打印文件时需要使用
            this.getPageCache().put("printtplid",printTemplateId);

            //设置选择打印模版
            setAppRemRecPriViewUrl(printTemplateId);
        }

        // 显示流程审批记录
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(appRemRecId.toString());
        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl("approvalrecordap");
        approvalRecord.setArData(allApprovalRecord);
    }

    /**
     * Order matters: setVisibleByBillStatus is the only step that turns items on, and the three
     * later steps only hide, so a button stays visible only if status, config, permission and
     * message-center type all allow it.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 根据状态设置可见性
        setVisibleByBillStatus();
        // 根据参数录入决定页面显示按钮
        setVisibleByConfig();
        // 根据权限设置按钮显示
        setVisibleByPerm();
        // 消息中心 状态控制
        setVisibleByMsgCenter();
    }

    /**
     * 根据消息中心跳转参数控制页面显示
     */
    private void setVisibleByMsgCenter() {
        // The three type values are tested independently; a non-empty type that matches none of
        // them changes nothing.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        if (ObjectUtils.isEmpty(type)) {
            return;
        }

        // For "toHandle" the panels are hidden only when the record's status is "B"; other
        // statuses keep what earlier steps set.
        if ("toHandle".equals(type)) {
            Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=",  appRemRecId));
            String billStatus = appRemRecDy.getString("billstatus");
            if ("B".equals(billStatus)) {
                this.getView().setVisible(false, "flexpanelap", "flexpanelap3");
            }
        }

        if ("handled".equals(type)) {
            this.getView().setVisible(false, "flexpanelap", "flexpanelap3");
        }

        if ("applyed".equals(type)) {
            // The "applyed" case also hides the template picker and the edit, submit and refresh
            // items, whatever the status allowed.
            this.getView().setVisible(false, "printtemplate", "flexpanelap3", "bar_edit", "bar_submit", "refresh");
        }

    }

    /**
     * 根据权限控制修改、提交审批按钮显示
     */
    private void setVisibleByPerm() {
        //修改权限
        boolean modifyPerm =  PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");

        // Only hides; the same permission is checked again in itemClick, so hiding alone does not
        // guard the edit action.
        if (!modifyPerm) {
            getView().setVisible(false, "bar_edit");
        }
        //提交审批权限
        boolean submitForApprovalPerm =  PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", ITEM_SUBMIT_FOR_APPROVAL);

        if (!submitForApprovalPerm) {
            getView().setVisible(false, "bar_submit");
        }
    }

    /**
     *根据状态设置可见性
     */
    private void setVisibleByBillStatus() {
        // Re-queries the record because this step runs in afterBindData and has no access to the
        // values read in afterCreateNewData.
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        //查询任免建议
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=",  appRemRecId));
        String billStatus = appRemRecDy.getString("billstatus");
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            getView().setVisible(false, "bar_viewflowchart");
            // Both "A" and "G" allow edit and submit, but only "G" shows flexpanelap3.
            getView().setVisible("G".equals(billStatus), "flexpanelap3");
            getView().setVisible(true, "bar_edit", "bar_submit");
            getView().setEnable(true, "printtemplate");
        } else {
            getView().setVisible(true, "bar_viewflowchart", "flexpanelap3");
            getView().setVisible(false, "bar_edit", "bar_submit");
            getView().setEnable(false, "printtemplate");
            getView().setVisible(false, "retractview");
            getView().setVisible(true, "spreadview");
        }
    }

    /**
     *根据参数录入决定页面显示按钮
     */
    private void setVisibleByConfig() {
        //查询参数配置是否建议表审批中
        DynamicObject configDyn = ParamConfigService.getInstance().getConfigDyn();
        // Read from the shared parameter config, so one setting governs the submit button for
        // every record.
        boolean recexam = configDyn.getBoolean("recexam");
        if(!recexam){
            //建议表审批中为否时，隐藏提交审批按钮
            getView().setVisible(false, "bar_submit");
        }
    }

    /**
     * 设置控制按钮点击事件
     * @param evt Before ItemClickEvent
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        // Runs before every toolbar click and queries the record each time, so the checks use
        // current data rather than the state at load.
        String itemKey = evt.getItemKey();
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        //查询任免建议
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid, appremregid", new QFilter("id", "=",  appRemRecId));
        //任免登记已终止 不可操作
        if (appRemRegQueryService.isAppRemRegTerminate(appRemRecDy.getLong("appremregid"))) {
            // Only edit and submit are blocked; other items pass, and the return skips the status
            // check below for a terminated registration.
            if ("bar_edit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("任免登记已终止，无法修改。", "AppRemRecPreviewBillPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if ("bar_submit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("任免登记已终止，无法提交审批。", "AppRemRecPreviewBillPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            return;
        }

        String billStatus = appRemRecDy.getString("billstatus");

        // Catches clicks on a stale page whose record left status "A" or "G" after the buttons
        // were shown.
        if (!("A".equals(billStatus) || "G".equals(billStatus))) {
            //单据状态不为暂存、重新提交，不允许修改和提交
            if ("bar_edit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许修改。", "AppRemRecPreviewBillPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if ("bar_submit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许提交。", "AppRemRecPreviewBillPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Permission is re-checked at click time; without it the click returns silently with no
        // message.
        if ("bar_edit".equals(itemKey)) {
            //预览的暂存、重新提交的单据且有修改权限
            boolean modifyPerm =  PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");

            if (!modifyPerm) {
                return;
            }
            APP_REM_REG_FORM_SERVICE.showAppRemRecEditView(this.getView());
        } else if ("refresh".equals(itemKey)) {
            // Triggers the form's refresh operation, which beforeItemClick lets through in every
            // state.
            this.getView().invokeOperation("refresh");
        } else if("bar_submit".equals(itemKey)){
            // Reached only when beforeItemClick did not cancel the click, so status and
            // termination are already checked here.
            this.submit();
        } else if ("bar_viewflowchart".equals(itemKey)){
            Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), appRemRecId);
        }
    }

    /**
     * 点击提交 任免登记未完成时先确认再提交
     *
     */
    private void submit() {
        //查询任免登记信息
        Long appRemRegId = (Long) getView().getFormShowParameter().getCustomParam("appremregid");
        // The registration id comes from the custom parameter "appremregid", not from the field of
        // the same name that beforeItemClick reads from the record.
        DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(appRemRegId);
        //业务状态
        String appRemStatus = appRemReg.getString("appremstatus");
        // For status "B" the submit waits for the confirm dialog; its callback id "submit" is the
        // one matched in confirmCallBack.
        if ("B".equals(appRemStatus)) {
            // 确认处理
            this.getView().showConfirm(ResManager.loadKDString("任免登记还未完成，确定要提交审批吗？","AppRemRecPreviewBillPlugin_4",
                    "sihc-soecadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit", this));
        }  else {
            executeSubmitOperate();
        }

    }

    /**
     * 执行单据提交
     *
     */
    private void executeSubmitOperate() {
        // Loads the full record instead of the field subset queryOne returns, because both the
        // operation and the later updateOne work on this object.
        Long appRemRecId = (Long) getView().getFormShowParameter().getCustomParam("id");
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("soecadm_appremrec");
        DynamicObject appRemRecDy = helper.loadSingle(appRemRecId);
        // The operation is run on a one-element array, so the result describes that single record.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "soecadm_appremrec", new DynamicObject[]{appRemRecDy}, OperateOption.create());
        if (submitResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交审批成功。", "AppRemRecPreviewBillPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
            //生成建议表成功之后的单据，打开预览时要显示实际的选择模板(printtemplateid)，不能根据校验显示。
            String printTemplateId = getPageCache().get("printtplid");
            // Written only after a successful submit, so later previews of the submitted record
            // show the template chosen here, as afterCreateNewData reads printtemplateid for
            // non-"A"/"G" statuses.
            appRemRecDy.set("printtemplateid", printTemplateId);
            //更新预览打印模板
            helper.updateOne(appRemRecDy);
            // Refresh runs after updateOne so the reloaded page sees the saved template and new
            // status.
            this.getView().invokeOperation("refresh");

            //从消息中心跳转 提交审批之后关闭
            Object type = this.getView().getFormShowParameter().getCustomParam("type");
            // Any non-empty "type" means the page came from the message center, and then the
            // parent view is closed.
            if (ObjectUtils.isNotEmpty(type)) {
                this.getView().getParentView().close();
                // Closing another view only queues an action on it, so sendFormAction pushes that
                // view's actions to the client.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            this.getView().showOperationResult(submitResult);
        }
    }

    /**
     * 确认处理回调
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Other callback ids or results leave the record untouched.
        if ("submit".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //确定提交，执行提交操作
            executeSubmitOperate();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // Limits the picker to templates registered for soecadm_appremrec; for example, entries
        // with ids 11 and 12 give the filter id in (11, 12).
        if ("printtemplate".equals(name)) {
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("纪实表模板", "AppRemRecPreviewBillPlugin_6", "sihc-soecadm-formplugin", new Object[0]));
            List<Map<String, Object>> entityPrintTemplate = PrintTemplateExternalService.getEntityPrintTemplate("soecadm_appremrec");
            if (ObjectUtils.isNotEmpty(entityPrintTemplate)) {
                List<Object> templateIds = entityPrintTemplate.stream().map(stringObjectMap -> stringObjectMap.get("id")).collect(Collectors.toList());
                evt.getCustomQFilters().add(new QFilter("id", "in", templateIds));
            } else {
                // With no registered templates the filter narrows the list to id 0 instead of
                // leaving it unfiltered.
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //打印模版变更
        if ("printtemplate".equals(name)) {
            String printTemplateId = "";
            // Only the first change-set entry is read; a cleared field gives a null new value and
            // goes to the else branch.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isNotEmpty(newValue)) {
                Long id = newValue.getLong("id");
                List<Map<String, Object>> entityPrintTemplate = PrintTemplateExternalService.getEntityPrintTemplate("soecadm_appremrec");
                if (ObjectUtils.isNotEmpty(entityPrintTemplate)){
                    // The match uses Long.equals, so a map "id" of any other numeric type does not
                    // match and the template id stays empty.
                    Optional<Map<String, Object>> temIdOp = entityPrintTemplate.stream().filter(stringObjectMap -> id.equals(stringObjectMap.get("id"))).findFirst();
                    if (temIdOp.isPresent()){
                        printTemplateId = (String) temIdOp.get().get("metaId");
                        // The cache is updated only when a matching entry is found; otherwise the
                        // previous "printtplid" is kept while the preview is reloaded with an
                        // empty id.
                        getPageCache().put("printtplid",printTemplateId);
                    }
                }
                setAppRemRecPriViewUrl(printTemplateId);
            } else {
                IFrame iFrame = (IFrame) this.getControl("iframeap");
                // Clearing the field blanks the preview but leaves the cached "printtplid"
                // unchanged.
                iFrame.setSrc(null);
            }
        }
    }

    /**
     * Builds the download URL for this one record with the given template and loads it into the
     * iframe; both afterCreateNewData and propertyChanged use it.
     */
    private void setAppRemRecPriViewUrl(String printTemplateId) {
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        String downloadUrl = PrintTemplateExternalService.getDownloadUrl(printTemplateId, ImmutableList.of(appRemRecId));
        IFrame iFrame = (IFrame) this.getControl("iframeap");
        iFrame.setSrc(downloadUrl);
    }
}
