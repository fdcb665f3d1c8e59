/*
 * Dialog for editing the approval activities of one appointment/removal registration, with one
 * embedded soecadm_flowinstance form per workflow bill. beforeBindData decodes the node lists
 * passed in by the caller, removes the non-process nodes, embeds one child form per list and
 * caches the filtered lists as JSON in the page cache. On OK, click checks function permission,
 * data permission, completion state and staleness, in that order, and stops at the first failure
 * with a notification. It then writes the cached activity lists back to each bill in one
 * transaction and returns "btnok" to the parent.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.activity.ActivityGroupInsCommonService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 编辑审批流
 */
public class FlowEditPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(FlowEditPlugin.class);
    /**
     * Key of the container that receives the dynamically created panels. Each panel key is this
     * value followed by the list index.
     */
    private static final String DYN_FLEX_PANELAP = "dynflexpanelap";
    private static final String FLOW_INSTANCE = "soecadm_flowinstance";
    private static final String KEY_OK = "btnok";
    private static final String KEY_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // flowData is a Base64-serialized List of node lists, one per workflow bill. billIds must
        // list those bills in the same order, because index i of one is paired with index i of the
        // other.
        String flowDataString = (String) this.getView().getFormShowParameter().getCustomParam("flowData");
        if (StringUtils.isEmpty(flowDataString)) {
            return;
        }
        List<List<Map<String, Object>>> flowData = (List<List<Map<String, Object>>>)SerializationUtils.deSerializeFromBase64(flowDataString);
        List<Long> billIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("billIds");
        Long appRemBillId = (Long)this.getView().getFormShowParameter().getCustomParam("appremregid");
        for (List<Map<String, Object>> flowInstance : flowData) {
            // 去掉isProcessNode为0的流程节点
            flowInstance.removeIf(item -> "0".equals(item.get("isProcessNode")));
        }
        if (!CollectionUtils.isEmpty(flowData)) {
            for (int index = 0; index < flowData.size(); index++) {
                // For example, two node lists create panels "dynflexpanelap0" and
                // "dynflexpanelap1", each showing a child form given its own nodes, bill id, index
                // and the registration id.
                Container flexPanel = (Container) this.getControl(DYN_FLEX_PANELAP);
                FormShowParameter showParameter = setFlexFormShow(flexPanel, flexPanel.getKey().concat(String.valueOf(index)), FLOW_INSTANCE);
                showParameter.setCustomParam("flowInstanceData", flowData.get(index));
                showParameter.setCustomParam("flowInstanceBIllId", billIds.get(index));
                showParameter.setCustomParam("index", index);
                showParameter.setCustomParam("appremregid", appRemBillId);
                this.getView().showForm(showParameter);
            }
            String jsonString = SerializationUtils.toJsonString(flowData);
            // The filtered lists cached here are what OK later turns into activity updates.
            this.getPageCache().put("cache_flow", jsonString);
            LOG.info("FlowEditPlugin flowData:{}", jsonString);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (KEY_CANCEL.equals(key)) {
            this.getView().close();
        } else if (KEY_OK.equals(key)) {
            Long appRemBillId = (Long)this.getView().getFormShowParameter().getCustomParam("appremregid");
            AppRemRegService appRemRegService = ServiceFactory.getService(AppRemRegService.class);
            // 校验任免登记的功能权限
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            // First gate is the function permission for the registration entity under the given
            // permission item id, checked for the current user.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soecadm_appremreg", "3FM8NNOOUQTJ");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            QFilter dataRuleFilter = AuthorityExternalService.getDataRule("soecadm_appremreg", "3FM8NNOOUQTJ", null);
            // 授权组织条件上追加任免方式条件
            if (dataRuleFilter != null) {
                String property = dataRuleFilter.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    dataRuleFilter.or(new QFilter("appremmethod", "=", "0"));
                } else {
                    List<QFilter.QFilterNest> nests = dataRuleFilter.getNests(true);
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
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{dataRuleFilter});
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            // 校验当前单据是否在数据权限范围内
            boolean hasRight = true;
            // The registration passes only if it is among the ids the widened rule returns.
            if (!appRemRegIds.contains(appRemBillId)) {
                hasRight = false;
            }
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("无任免登记的“修改流程”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            // A registration that already has a completed post is refused before any flow data is
            // compared.
            boolean appRemIsComTer = appRemRegService.getAppRemIsComTer(appRemBillId);
            if(appRemIsComTer) {
                this.getView().showErrorNotification(ResManager.loadKDString("该人员存在任免完成的岗职位，无法修改流程。", "FlowEditPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            // 校验任免活动是否修改
            String flowDataString = (String) this.getView().getFormShowParameter().getCustomParam("flowData");
            List<List<Map<String, Object>>> oldFlowData = (List<List<Map<String, Object>>>)SerializationUtils.deSerializeFromBase64(flowDataString);
            List<Long> billIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("billIds");
            List<List<Map<String, Object>>> newFlowData = new ArrayList<>(10);
            AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
            // Fetches the current runtime nodes for each bill in billIds order. A bill whose query
            // does not report success adds no entry, which makes the lists unequal below.
            for (Long billId : billIds) {
                DynamicObject appRemInfo = appRemRegQueryService.getAppRemInfo(billId);
                WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(appRemInfo);
                if ((boolean)queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>)queRunActResult.get("data");
                    newFlowData.add(data);
                }
            }
            // Ordered List and Map equality against the caller's unfiltered snapshot. Any change
            // in node order, count or values since the dialog opened rejects the save.
            if (!oldFlowData.equals(newFlowData)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“任免活动”状态已发生变化，请刷新。", "FlowEditPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }
            String cacheFlow = this.getPageCache().get("cache_flow");
            if (!HRStringUtils.isEmpty(cacheFlow)) {
                ActivityGroupInsCommonService activityGroupInsCommonService = ServiceFactory.getService(ActivityGroupInsCommonService.class);
                List<List<Map<String, Object>>> flowData = (List<List<Map<String, Object>>>)SerializationUtils.fromJsonString(cacheFlow, List.class);

                int index = 0;
                // All bill updates share one transaction. Any exception marks it for rollback and
                // is rethrown as a KDException with the SQL error code, so no bill is left partly
                // updated.
                TXHandle txHandle = TX.required();
                try {
                    for (List<Map<String, Object>> childFlowData : flowData) {
                        List<Map<String, Object>> dynObjList = new ArrayList<>(childFlowData.size());
                        for (Map<String, Object> nodeMap: childFlowData) {
                            // Only nodes flagged "1" in isInNodeAfter or isExampleExist are sent.
                            // Their keys are renamed to the fields the activity service expects,
                            // with isMustNode becoming activitytype and delStatus becoming status.
                            if ("1".equals(nodeMap.get("isInNodeAfter")) || "1".equals(nodeMap.get("isExampleExist"))) {
                                Map<String, Object> map = new HashMap<>(16);
                                map.put("activity", nodeMap.get("activityId"));
                                map.put("activitytype", nodeMap.get("isMustNode"));
                                map.put("status", nodeMap.get("delStatus"));
                                map.put("name", nodeMap.get("activityName"));
                                dynObjList.add(map);
                            }
                        }
                        // Relies on the cached lists keeping the order of billIds, so list i
                        // updates bill i.
                        activityGroupInsCommonService.updateActivityGroupIns(billIds.get(index), dynObjList);
                        index++;
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(Locale.ROOT, "Error:%s", e.getMessage()) });
                } finally {
                    txHandle.close();
                }
            }
            // When the cache is empty, nothing is written, but the dialog still reports "btnok" to
            // its parent.
            this.getView().returnDataToParent(KEY_OK);
            this.getView().close();
        }
    }

    /**
     * Removes any existing panel with the same key before adding the new one, so binding again
     * replaces panels instead of stacking them. It returns parameters that open formId inside that
     * panel, and the caller adds the custom params and shows it.
     */
    private FormShowParameter setFlexFormShow(Container flexPanel, String flexKey, String formId) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(flexKey);
        flex.setGrow(0);
        flexPanel.deleteControls(new String[]{flexKey});
        flexPanel.addControls(Collections.singletonList(flex.createControl()));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }
}
