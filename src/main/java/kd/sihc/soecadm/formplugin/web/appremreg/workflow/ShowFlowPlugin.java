/*
 * Shows the workflow chart of one appremreg bill in a custom control and handles the buttons
 * around it. beforeBindData copies the appremregid show parameter into the page cache. Every later
 * step reads the bill id back through getCacheAppremRegId, so that cache entry is the state all
 * methods share. A floweditap click passes a permission item check and a data-rule check before
 * flowEdit opens the soecadm_flowedit modal, and closing that modal with "btnok" redraws the
 * chart. btnok validates the bill's flow nodes before returning to the parent. A form_clickNode
 * event from the chart control leads to openActivityDetail, which opens the clicked activity's
 * bill or list page in a new tab.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.activity.ActivityGroupInsCommonService;
import kd.sdk.sihc.soecadm.business.service.workflow.WorkFlowManageApplicationService;
import kd.sdk.sihc.soecadm.enums.WFGroupDecisionTypeEnum;
import kd.sdk.sihc.soecadm.extpoint.IActivityBillIdentifyingService;
import kd.sdk.sihc.soecadm.extpoint.impl.ActivityBillIdentifyingServiceImpl;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;
import kd.sihc.soecadm.common.enums.appremreg.AppRemStatusEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ShowFlowPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(ShowFlowPlugin.class);

    /**
     * Static services, shared by every instance of this plugin.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

    private static final IAppRemRecApplicationService appRemRecService = new AppRemRecApplicationService();

    private static final ActivityGroupInsCommonService GROUP_INS_SERVICE = ServiceFactory.getService(ActivityGroupInsCommonService.class);

    /**
     * Obtained from the soebs ServiceFactory and cast, unlike the fields above, which come from
     * the soecadm ServiceFactory.
     */
    private static final AppRemRegQueryService appRemRegQueryService = (AppRemRegQueryService) kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Key of the button that opens the flow editing modal. customEvent re-enables it on every
     * custom event.
     */
    private static final String FLOW_EDITAP = "floweditap";

    /**
     * View and edit buttons for the appremrec record form. setAppRemRecBtnVisible hides them by
     * appremtype, record status and permission.
     */
    private static final String PREVIEW_REC = "preview_rec";

    private static final String EDIT_REC = "edit_rec";

    /**
     * Form id of the modal opened by flowEdit. Its close is routed back under CLOSE_BACK_ID.
     */
    private static final String PAGE_FLOWEDIT = "soecadm_flowedit";
    /**
     * Action id that closedCallBack matches before it redraws the chart.
     */
    private static final String CLOSE_BACK_ID = "close_back_id";
    /**
     * Page cache key holding the bill id as a string. It is also the key under which the id is
     * placed in the chart control's data and read back from click payloads.
     */
    private static final String APPREMREG_ID = "appRemRegId";
    /**
     * Resource project name used for every ResManager.loadKDString lookup in this plugin.
     */
    private static final String SIHC_SOECADM_FORMPLUGIN = "sihc-soecadm-formplugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String openSource = (String)formShowParameter.getCustomParam("openSource");
        if("billList".equals(openSource)){
            // 列表打开时，改下标题名字
            formShowParameter.setCaption(ResManager.loadKDString("查看任免流程","ShowFlowPlugin_2",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these five keys reach click. A button left out of this list would never be handled.
        this.addClickListeners(new String[]{
                FLOW_EDITAP
                ,"btncancel"
                ,"btnok"
                ,PREVIEW_REC
                ,EDIT_REC});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The id must be cached before the next calls, because getAppRemRegDynamicObject and
        // showFlowChart read it from the page cache, not from the show parameter. If no bill is
        // found, no control is adjusted and no chart is drawn.
        super.beforeBindData(eventObject);
        Long appRemRegId = (Long)this.getView().getFormShowParameter().getCustomParam("appremregid");
        this.getPageCache().put(APPREMREG_ID,String.valueOf(appRemRegId));
        DynamicObject appRemRegInfo = getAppRemRegDynamicObject();
        if(!HRObjectUtils.isEmpty(appRemRegInfo)){
            initControls(appRemRegInfo);
            showFlowChart(appRemRegInfo);
            setAppRemRecBtnVisible(appRemRegInfo);
        }
    }

    /**
     * Hiding happens in stages, and setVisible(false) is the only call, so a button hidden by an
     * earlier stage is never shown again. Example: appremtype "1", record status "C" and edit
     * permission held still leaves EDIT_REC hidden by the status stage.
     */
    private void setAppRemRecBtnVisible(DynamicObject appRemRegInfo) {
        String appRemType = appRemRegInfo.getString("appremtype");
        //免职不显示“工作情况纪实文档”按钮
        if("2".equals(appRemType)){
            this.getView().setVisible(false,PREVIEW_REC,EDIT_REC);
            return;
        }
        //只针对没有纪实表单的任免单或者“暂存”和“重新提交”状态的纪实单有修改按钮
        Long appRemRegId = (Long)this.getView().getFormShowParameter().getCustomParam("appremregid");
        // Loads only billstatus of the record linked through appremregid. With no record, EDIT_REC
        // stays visible unless the permission check below hides it.
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus",new QFilter("appremregid","=", appRemRegId));
        if(ObjectUtils.isNotEmpty(appRemRecDy)){
            String billStatus =  appRemRecDy.getString("billstatus");
            // An empty status keeps the edit button visible, just like "A" and "G".
            if(!"A".equals(billStatus) && !"G".equals(billStatus) && !"".equals(billStatus)){
                this.getView().setVisible(false,EDIT_REC);
            }
        }
        //工作情况纪实表单“查看\修改”按钮 根据授权权限控制 分别根据soecadm_appremrec的47150e89000000ac  4715a0df000000ac 控制页面按钮权限。
       boolean viewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "47150e89000000ac");
        if(!viewPerm){
            this.getView().setVisible(false,PREVIEW_REC);
        }

        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");
        if(!modifyPerm){
            this.getView().setVisible(false,EDIT_REC);
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        String appId =  AppMetadataCache.getAppInfo("soecadm").getId();
        // Two gates, a function permission and then a data rule, must both pass before flowEdit
        // runs. Both failures show the same message.
        if(FLOW_EDITAP.equals(key)){
            //修改任免流程权限
            Long billId = getCacheAppremRegId();
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soecadm_appremreg", "3FM8NNOOUQTJ");
            if(!hasPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。","ShowFlowPlugin_0",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            QFilter soecadm_appremreg = AuthorityExternalService.getDataRule("soecadm_appremreg", "3FM8NNOOUQTJ", null);
            if(soecadm_appremreg!=null){
                String property = soecadm_appremreg.getProperty();
                // The org restriction of the data rule can be the rule's own top-level property or
                // sit inside one of its nests. Both places get the same appremmethod condition
                // ORed on.
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    // ORing appremmethod "0" lets bills with that method pass the rule even when
                    // their authorised org would not.
                    soecadm_appremreg.or(new QFilter("appremmethod", "=", "0"));
                } else {
                    // getNests(true) is asked for the nested filters. Only a nest whose filter
                    // property is authorityentry.authorg is widened in place.
                    List<QFilter.QFilterNest> nests = soecadm_appremreg.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("appremmethod", "=", "0"));
                            }
                        }
                    }
                }
            }
            // Loads the ids of all appremreg bills the rule admits, and the cached bill must be
            // among them. Example: the rule yields ids 101 and 102 and the cached id is 103, so
            // the error shows and flowEdit is not called.
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{soecadm_appremreg});
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            boolean hasRight = true;
            if(!appRemRegIds.contains(billId)){
                hasRight = false;
            }
            if(!hasRight){
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。","ShowFlowPlugin_0",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            flowEdit(billId);
        }else if("btncancel".equals(key)){
            this.getView().close();
        }else if("btnok".equals(key)){
            //提交权限
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soecadm_appremreg", "804f6478000000ac");
            if(!hasPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“提交”权限，请联系管理员。","ShowFlowPlugin_3",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            Long billId = getCacheAppremRegId();
            // The bill's appRem records become workflow nodes. checkIsValueFlowNodeList must
            // accept them, which per the message means each proposed appointment or removal flow
            // has at least one activity chosen.
            DynamicObject[] appRemInfos = appRemRegQueryService.getAppRemInfos(Collections.singletonList(billId));
            WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
            List<WFFlowNode> wfFlowNodes = workFlowExternalService.queryWFFlowNodes(Arrays.asList(appRemInfos));

            WorkFlowManageApplicationService workFlowManageApplicationService = ServiceFactory.getService(WorkFlowManageApplicationService.class);
            boolean result = workFlowManageApplicationService.checkIsValueFlowNodeList(wfFlowNodes);
            if(!result){
                this.getView().showErrorNotification(ResManager.loadKDString("每个拟任职或拟免职流程，请至少选择一个“任免活动”。","ShowFlowPlugin_7",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            // "btnok" goes back to the parent only after the permission and node checks pass. The
            // parent receives it in its own close callback.
            this.getView().returnDataToParent("btnok");
            this.getView().close();
        }else if(PREVIEW_REC.equals(key)){
            //查看工作情况纪实表单
            APP_REM_REG_FORM_SERVICE.showAppRemRecPreView(this.getView());
        }else if(EDIT_REC.equals(key)){
            //工作情况纪实表单“编辑”按钮 根据授权权限4715a0df000000ac控制
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");
            if(!modifyPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无干部选拔任用工作纪实表的“修改”权限，请联系管理员。",
                        "AppRemRecActivityBillPlugin_1",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            Long billId = getCacheAppremRegId();
            // Loaded before the termination check but only used after it.
            DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus",new QFilter("appremregid","=", billId));
            //终止不让编辑
            if(appRemRegQueryService.isAppRemRegTerminate(billId)){
                this.getView().showTipNotification(ResManager.loadKDString("任免单已被终止，无法编辑纪实表。",
                        "ShowFlowPlugin_5",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
                return;
            }
            // With no record, billStatus stays null and the else branch opens the edit view. With
            // a record, only statuses "A" and "G" reach the edit view.
            String billStatus = appRemRecDy == null ? null : appRemRecDy.getString("billstatus");
            //只有暂存、重新提交状态才能编辑工作纪实表单
            if(appRemRecDy != null && !"A".equals(billStatus) && !"G".equals(billStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许修改。","ShowFlowPlugin_6",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
            }else {
                APP_REM_REG_FORM_SERVICE.showAppRemRecEditView(this.getView());
            }
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String key = customEventArgs.getKey();
        String eventName = customEventArgs.getEventName();
        String eventArgString = customEventArgs.getEventArgs();
        // Runs for every custom event, whatever its key, before any filtering below.
        getView().setEnable(Boolean.TRUE,FLOW_EDITAP);
        if (HRStringUtils.equals(key, "customcontrolap")) {
            // Only a form_clickNode event from the chart control with a non-empty payload is
            // handled.
            if (StringUtils.equals(eventName, "form_clickNode") && !StringUtils.isEmpty(eventArgString)) {
                String openSource = (String) getView().getFormShowParameter().getCustomParam("openSource");
                //工作流跟踪打开，禁止跳转
                if(HRStringUtils.equals("motiontrack",openSource)){
                    return;
                }
                openActivityDetail(eventArgString);
            }
        }
    }

    /**
     * 任免流程批量修改流程成功后，关闭页面,刷新
     * */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the flow edit modal closing with "btnok" triggers a redraw. Cancelling it leaves
        // the chart as it was.
        if(CLOSE_BACK_ID.equals(actionId) && "btnok".equals(returnData)){
            //刷新
            DynamicObject appRemRegInfo = getAppRemRegDynamicObject();
            if(!HRObjectUtils.isEmpty(appRemRegInfo)){
                showFlowChart(appRemRegInfo);
            }
        }
    }

    /**
     * billDetail hides the tip and the whole operate panel. billList hides the tip and btnok and
     * relabels btncancel. motiontrack does the same as billList and also hides floweditap. Any
     * other source leaves these controls visible.
     */
    private void initControls(DynamicObject appRemRegInfo){
        String openSource = (String) getView().getFormShowParameter().getCustomParam("openSource");
        if("billDetail".equals(openSource)){
            this.getView().setVisible(Boolean.FALSE,"tipfloat");
            this.getView().setVisible(Boolean.FALSE,"operatepanel");
        }else if("billList".equals(openSource)){
            this.getView().setVisible(Boolean.FALSE,"tipfloat");
            this.getView().setVisible(Boolean.FALSE,"btnok");
            Map<String, Object> props = new HashMap<String, Object>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("我知道了", "ShowFlowPlugin_1", SIHC_SOECADM_FORMPLUGIN,new Object[0])));
            getView().updateControlMetadata("btncancel", props);
        }else if(HRStringUtils.equals("motiontrack",openSource)){
            this.getView().setVisible(Boolean.FALSE,"tipfloat");
            this.getView().setVisible(Boolean.FALSE,"btnok");
            Map<String, Object> props = new HashMap<String, Object>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("我知道了", "ShowFlowPlugin_1", SIHC_SOECADM_FORMPLUGIN,new Object[0])));
            getView().updateControlMetadata("btncancel", props);
            this.getView().setVisible(Boolean.FALSE,FLOW_EDITAP);
        }
        // A done or stopped bill hides floweditap whatever the open source.
        boolean canNotModify = StringUtils.equals(AppRemStatusEnum.APPREM_DONE.getKey(),appRemRegInfo.getString("appremstatus")) || StringUtils.equals(AppRemStatusEnum.APPREM_STOP.getKey(),appRemRegInfo.getString("appremstatus"));
        if(canNotModify){
            this.getView().setVisible(Boolean.FALSE,FLOW_EDITAP);
        }
    }

    /**
     * Stops with an error when getAppRemIsComTer reports a completed position for the person.
     * Otherwise it sorts the appRem records, gathers their runtime activity nodes and opens the
     * soecadm_flowedit modal.
     */
    private void flowEdit(Long billId){
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        AppRemRegService appRemRegService = (AppRemRegService)kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(AppRemRegService.class);
        DynamicObject[] appRemInfos = service.getAppRemInfos(billId);
        boolean appRemIsComTer = appRemRegService.getAppRemIsComTer(billId);
        if(appRemIsComTer){
            this.getView().showErrorNotification(ResManager.loadKDString("该人员存在任免完成的岗职位，无法修改流程。",
                    "FlowEditPlugin_0",SIHC_SOECADM_FORMPLUGIN,new Object[0]));
            return;
        }

        // Sorting first makes billIds and flowData list records of type "1" before the others.
        sortAppRemBills(appRemInfos);
        if(!ArrayUtils.isEmpty(appRemInfos)){
            List<Long> billIds = new ArrayList<>(10);
            List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
            Arrays.stream(appRemInfos).forEach(dynamicObject -> {
                // Every record's id is added, but flowData only gets data for successful queries,
                // so the two lists can differ in length.
                billIds.add((Long)dynamicObject.getPkValue());
                WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(dynamicObject);
                // Unboxing cast: the result map must hold a Boolean under "success".
                if ((Boolean) queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List) queRunActResult.get("data");
                    flowData.add(data);

                }
            });
            // The modal opens only if at least one record's activity nodes were obtained.
            if(!CollectionUtils.isEmpty(flowData)){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(PAGE_FLOWEDIT);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("billIds", billIds);
                parameter.setCustomParam("appremregid",billId);
                LOG.info("FlowEditPlugin flowData:{}",flowData);
                // The nested flow data is passed to the modal as a Base64 string, while the ids go
                // over as a plain list.
                parameter.setCustomParam("flowData", SerializationUtils.serializeToBase64(flowData));
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_ID));
                this.getView().showForm(parameter);
            }
        }

    }

    /**
     * 展示任免单的流程图
     *
     */
    private void showFlowChart(DynamicObject appRemRegInfo){
        Long billId = getCacheAppremRegId();
        // A missing cache entry yields 0, so this returns quietly when no bill id was cached, and
        // also when no flow node exists below.
        if(billId == null || billId == 0){
            return;
        }
        AppRemRegService appRemRegService = ServiceFactory.getService(AppRemRegService.class);
        // The bill id comes from the cache. The parameter is used only to reset terminate reasons.
        WFFlowNode showFlowNode = appRemRegService.getShowWFFlowNodeWithAppRemRegBillId(billId);
        if(showFlowNode == null){
            return;
        }
        WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
        WorkFlowManageApplicationService workFlowService = ServiceFactory.getService(WorkFlowManageApplicationService.class);
        // 按任免单信息重置流程节点的终止原因
        workFlowService.resetFlowNodeTerminateReason(showFlowNode,appRemRegInfo);

        String json = workFlowExternalService.turnToPaintableData(showFlowNode);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(3);
        customParam.put("cusParam_nodeData", json);
        // The page id is JSON-encoded, so the control receives it as a quoted string.
        customParam.put("cusParam_pageId", JSON.toJSONString(this.getView().getPageId()));
        // openActivityDetail compares the id under the same key in a click payload with the cached
        // id and ignores a mismatch.
        customParam.put(APPREMREG_ID,String.valueOf(billId));
        // The current time makes each data map differ from the previous one, even when the node
        // data is unchanged.
        customParam.put("timestamp", System.currentTimeMillis());
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrol.setData(customParam);

    }
    @ExcludeGeneratedReport
    private void openActivityDetail(String eventArgString){
        Map<String, Object> nodeMap = (Map)SerializationUtils.fromJsonString(eventArgString, Map.class);
        Long billId = getCacheAppremRegId();
        // Example: cached id 101 and payload appRemRegId "102" logs an error and opens nothing.
        if (!StringUtils.equals(String.valueOf(billId), (String)nodeMap.get(APPREMREG_ID))) {
            LOG.error("ShowFlowPlugin openActivityDetail appRemRegId does not match page bill:{}", billId);
            return;
        }
        List<Map<String, String>> nodeInfo = (List)nodeMap.get("nodeInfo");
        if (!CollectionUtils.isEmpty(nodeInfo)) {
            // Only the first nodeInfo entry is read, for both status and billId.
            String status = (String)((Map)nodeInfo.get(0)).get("status");
            if (!StringUtils.isEmpty(status) && !StringUtils.equals(status, WFGroupDecisionTypeEnum.WILL_RUNNING.getStatus())) {
                String activityId = (String)nodeMap.get("id");
                String appRemBillId = (String)((Map)nodeInfo.get(0)).get("billId");
                if (!StringUtils.isEmpty(activityId) && !StringUtils.isEmpty(appRemBillId)) {
                    if (!StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getId())) && !StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_PUBPER.getId())) && !StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_DEMEVALPER.getId()))) {
                        // When the enum has no code for the id, the extension point below is
                        // asked.
                        String pageName = ActivityBillIdentifyingEnum.getCodeById(Long.valueOf(activityId));
                        List codeById;
                        if (StringUtils.isEmpty(pageName)) {
                            PluginProxy<IActivityBillIdentifyingService> pluginProxy = PluginProxy.create(new ActivityBillIdentifyingServiceImpl() {
                            }, IActivityBillIdentifyingService.class, "kd.sdk.sihc.soecadm.extpoint.IActivityBillIdentifyingService#getCodeById");
                            // Nulls are dropped from the returned codes and the last remaining one
                            // is used. Example: results [null, "x", "y"] become [x, y] and give
                            // "y". An all-null or empty result logs an error and returns.
                            codeById = (List)((List)pluginProxy.callReplaceIfPresent(plugin -> {
                                return plugin.getCodeById(Long.valueOf(activityId));
                            })).stream().filter(Objects::nonNull).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(codeById)) {
                                LOG.error("ShowFlowPlugin openActivityDetail pageName is empty activityId:{}", activityId);
                                return;
                            }

                            pageName = (String)codeById.get(codeById.size() - 1);
                        }

                        // pageName serves as both the entity to query and the form id to open. One
                        // bill of that entity linked to this appremreg is loaded.
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageName);
                        QFilter idFilter = new QFilter("appremregid", "=", billId);
                        DynamicObject activityBill = hrBaseServiceHelper.loadDynamicObject(new QFilter[]{idFilter});
                        if (HRObjectUtils.isEmpty(activityBill)) {
                            LOG.error("ShowFlowPlugin openActivityDetail activityBill is empty activity:{}", pageName);
                            return;
                        }
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId(pageName);
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setStatus(OperationStatus.EDIT);
                        parameter.setPkId(activityBill.getPkValue());
                        // The page id joins this page id, the activity id and the bill id.
                        // Example: page "P", activity "7" and bill 101 give "P7101".
                        parameter.setPageId((String)this.getView().getPageId() + activityId + billId);
                        // 活动单没有授权组织时直接赋予打开权限
                        DynamicObjectCollection entryEntity = activityBill.getDynamicObjectCollection("authentry");
                        // An empty authentry, or an empty authorg on its first row, grants opening
                        // right. Otherwise the normal permission check applies.
                        if (null == entryEntity || entryEntity.size() == 0 || HRObjectUtils.isEmpty(((DynamicObject)entryEntity.get(0)).get("authorg"))) {
                            parameter.setHasRight(true);
                        }
                        this.getView().showForm(parameter);
                    } else {
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
                        // The clicked appRem id must be one of this appremreg's appRem records
                        // before its data is loaded.
                        if (!isAppRemOfAppRemReg(service, billId, Long.valueOf(appRemBillId))) {
                            LOG.error("ShowFlowPlugin openActivityDetail appRem does not belong to appRemReg:{}", billId);
                            return;
                        }
                        DynamicObject appRem = service.getAppRemInfo(Long.valueOf(appRemBillId));
                        if (!HRObjectUtils.isEmpty(appRem)) {
                            // The list form receives the person id, the appremreg's org when one
                            // is set, and the appremreg id. The form id is then chosen from the
                            // three list activities.
                            formShowParameter.setCustomParam("personId", appRem.getLong("appremper.id"));
                            DynamicObject appRemRegInfo = service.getAppRemRegInfo(billId);
                            if (!HRObjectUtils.isEmpty(appRemRegInfo) && !HRObjectUtils.isEmpty(appRemRegInfo.get("org"))) {
                                formShowParameter.setCustomParam("org", appRemRegInfo.getDynamicObject("org").getPkValue());
                            }

                            formShowParameter.setCustomParam("appremregid", billId);
                            if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getId()))) {
                                formShowParameter.setFormId(ActivityBillIdentifyingEnum.SOECADM_WAITDISP.getCode());
                            } else if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_PUBPER.getId()))) {
                                formShowParameter.setFormId("soecadm_publist");
                            } else if (StringUtils.equals(activityId, String.valueOf(ActivityBillIdentifyingEnum.SOECADM_DEMEVALPER.getId()))) {
                                formShowParameter.setFormId("soecadm_demevallist");
                            }

                            formShowParameter.setPageId((String)this.getView().getPageId() + activityId + billId);
                            this.getView().showForm(formShowParameter);
                        }
                    }
                } else {
                    // Reached when the activity id or the appRem bill id in the payload is empty.
                    LOG.error("ShowFlowPlugin form_clickNode fail, nodeInfo is empty");
                }
            }
        }
    }

    private boolean isAppRemOfAppRemReg(AppRemRegQueryService service, Long appRemRegId, Long appRemId) {
        // Returns true only when one loaded record's primary key equals appRemId. A null array or
        // null entries yield false. Objects.equals matches only when the key is a Long with the
        // same value.
        DynamicObject[] appRemInfos = service.getAppRemInfos(appRemRegId);
        return appRemInfos != null && Arrays.stream(appRemInfos)
                .anyMatch(info -> info != null && Objects.equals(appRemId, info.getPkValue()));
    }

    private DynamicObject getAppRemRegDynamicObject() {
        // With nothing cached the id is 0, and that 0 is passed to the query.
        Long billId = getCacheAppremRegId();
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        return service.getAppRemRegInfo(billId);
    }

    /**
     * 任免列表中的任免单顺序 按照先拟任职后拟免职排序
     *
     * @param appRemBills 源数据
     */
    private void sortAppRemBills(DynamicObject[] appRemBills) {
        // Type "1" sorts before any other type. Arrays.sort on objects is stable, so records of
        // the same type keep their order. Example: types [2,1,2,1] become [1,1,2,2].
        Arrays.sort(appRemBills, (appRemBillOne,appRemBillTwo) -> {
            if (HRStringUtils.equals(appRemBillOne.getString("appremtype"), appRemBillTwo.getString("appremtype"))) {
                return 0;
            }

            return HRStringUtils.equals(appRemBillOne.getString("appremtype"), "1") ? -1 : 1;
        });
    }

    private Long getCacheAppremRegId(){
        // Returns 0 when the cache has no entry; callers such as showFlowChart treat 0 as no bill.
        String appremRegIdStr = this.getPageCache().get(APPREMREG_ID);
        if(!HRStringUtils.isEmpty(appremRegIdStr)){
            return Long.parseLong(appremRegIdStr);
        }
        return 0L;
    }

}
