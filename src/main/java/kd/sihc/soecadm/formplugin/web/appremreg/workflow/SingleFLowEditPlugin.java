/*
 * Fills a card entry with the activity nodes of one cached approval flow and lets the user toggle
 * which optional nodes stay in it. beforeBindData loads the node maps passed in by the caller,
 * drops non-process nodes and gives each remaining row an ismust flag and an activitystate of 1, 2
 * or 3. entryRowClick later flips optional rows between 2 and 3. Each accepted toggle is first
 * written as delStatus "1" or "0" into the JSON list held under "cache_flow" in the parent page
 * cache, and only then shown on the row. initAppRemAndJob fills the header labels from the record
 * returned by getAppRemInfo.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 单条流程编辑弹框控制器
 */
public class SingleFLowEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRYENTITY = "entryentity";
    private static final String ACTIVITY_STATE = "activitystate";
    private static final String IS_MUST = "ismust";
    private static final String ACTIVITY_NAME = "activityName";
    private static final String IS_PROCESS_NODE = "isProcessNode";
    private static final String IS_INNODE_AFTER = "isInNodeAfter";
    private static final String IS_MUST_NODE = "isMustNode";
    private static final String DEL_STATUS = "delStatus";
    private static final String IS_EXAMPLE_EXIST = "isExampleExist";

    /**
     * Row state for a node the flow has already passed; entryRowClick ignores rows at or below
     * this value, so such rows can never be toggled.
     */
    private static final int IS_PAST = 1;

    /**
     * Row state for a node that stays in the flow; it matches delStatus "1" in the parent cache.
     */
    private static final int IS_CHOOSED = 2;

    /**
     * Row state for an optional node left out of the flow; it matches delStatus "0".
     */
    private static final int IS_NOT_CHOOSE = 3;

    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        // Without this listener entryRowClick never fires and no row could be toggled.
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //后台缓存的单条流程，参数强转一下
        List<Map<String, Object>> flowInstanceData = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("flowInstanceData");
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("flowInstanceBIllId");
        //初始化基本信息的人力信息和岗位信息
        initAppRemAndJob(billId);
        if (!CollectionUtils.isEmpty(flowInstanceData)) {
            // Rows are cleared here and created only after the filter below, so row i lines up
            // with element i of the filtered list.
            getView().getModel().deleteEntryData(ENTRYENTITY);
            //过滤掉非流程节点
            flowInstanceData.removeIf(item -> "0".equals(item.get(IS_PROCESS_NODE)));
            //创建节点Entity条目
            getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, flowInstanceData.size());
            //遍历每个Entity行标信息 同时加载数据
            for (int i = 0; i < flowInstanceData.size(); i++) {
                String activityName = (String) flowInstanceData.get(i).get(ACTIVITY_NAME);
                String isInNodeAfter = (String) flowInstanceData.get(i).get(IS_INNODE_AFTER);
                //默认节点都是选填的,只有必经节点是true
                getView().getModel().setValue(IS_MUST, 0, i);
                // Any value other than "1", including a missing key, counts as already passed; for
                // example, a node without isInNodeAfter gets state 1.
                if (!"1".equals(isInNodeAfter)) {
                    //已流转过的节点，进行只读显示。
                    getView().getModel().setValue(ACTIVITY_STATE, IS_PAST, i);
                } else {
                    //未流转过的节点，根据是否为必经节点决定是否显示选择框。
                    String isMustNode = (String) flowInstanceData.get(i).get(IS_MUST_NODE);
                    // Mandatory nodes get ismust 1 and state 2, which together lock them in the
                    // chosen state.
                    if ("1".equals(isMustNode)) {
                        getView().getModel().setValue(IS_MUST, 1, i);
                        getView().getModel().setValue(ACTIVITY_STATE, IS_CHOOSED, i);
                    } else {
                        //非必经节点的节点数据的控制，要根据是否符合条件、以及是否用户默认delStatus进行识别显示。
                        String isExampleExist = (String) flowInstanceData.get(i).get(IS_EXAMPLE_EXIST);
                        String delStatus = (String) flowInstanceData.get(i).get(DEL_STATUS);
                        // An optional node starts chosen only when both flags are "1"; for
                        // example, isExampleExist "1" with delStatus "0" gives state 3.
                        if ("1".equals(isExampleExist) && "1".equals(delStatus)) {
                            getView().getModel().setValue(ACTIVITY_STATE, IS_CHOOSED, i);
                        } else {
                            getView().getModel().setValue(ACTIVITY_STATE, IS_NOT_CHOOSE, i);
                        }
                    }
                }
                getView().getModel().setValue("textpast", activityName, i);
                getView().getModel().setValue("textunchecked", activityName, i);
                getView().getModel().setValue("textchecked", activityName, i);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //点击了流程节点，切换选择与不选择这个流程节点
        CardEntry cardEntry = (CardEntry) evt.getSource();
        //先判断一下是不是我们的效果条目
        if (StringUtils.equals(ENTRYENTITY, cardEntry.getKey())) {
            //判断一下选中的是否已经流转的节点或者必经节点
            int isMust = (int) getModel().getValue(IS_MUST, evt.getRow());
            // Both values are cast straight to int, so both fields must already be set, as
            // beforeBindData does for every row.
            int activityState = (int) getModel().getValue(ACTIVITY_STATE, evt.getRow());
            // Rows with ismust 1 or state 1 stop here, and neither the cache nor the row changes.
            if (isMust != 0 || activityState <= IS_PAST) {
                //必经节点或者已经流转过的节点没有后续逻辑。
                return;
            }
            //如果非必经的话，有效条目里，就是变换选择的状态。选择的节点删除(2->3)；非选择的话添加(3->2)
            int newState = activityState == IS_CHOOSED ? IS_NOT_CHOOSE : IS_CHOOSED;
            // The toggle depends on the parent's cached flow; when "cache_flow" is empty, the
            // click changes neither the cache nor the row.
            String cacheFlow = this.getView().getParentView().getPageCache().get("cache_flow");
            if (!HRStringUtils.isEmpty(cacheFlow)) {
                //每次修改后回写父页面缓存
                List<List<Map<String, Object>>> flowData = SerializationUtils.fromJsonString(cacheFlow, List.class);
                // "index" picks which flow in the cached list of flows this dialog edits, and the
                // clicked row number picks the node inside it.
                int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
                Map<String, Object> node = flowData.get(index).get(evt.getRow());
                //校验一下如果是变成3，就看看选择节点至少有1个任意活动
                if (newState == IS_NOT_CHOOSE) {
                    // Counts every node of this flow with delStatus "1", mandatory ones included.
                    // With two chosen nodes, deselecting one is allowed (count 2); with one left
                    // it is refused (count 1).
                    int chooseCount = 0;
                    for (Map<String, Object> activityNode : flowData.get(index)) {
                        if ("1".equals(activityNode.get(DEL_STATUS))) {
                            chooseCount++;
                        }
                    }
                    if (chooseCount < 2) {
                        //选择节点只有1个的时候，阻止变更操作
                        this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个任免活动。", "SingleFLowEditPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                        return;
                    }
                }
                //delStatus 1：选中，0：删除
                String delStatus = newState == IS_CHOOSED ? "1" : "0";
                // The node map belongs to flowData, so this change reaches the cache only through
                // the serialization on the next line.
                node.put(DEL_STATUS, delStatus);
                this.getView().getParentView().getPageCache().put("cache_flow", SerializationUtils.toJsonString(flowData));
                // The row state is set last, after the cache write, so a refused or skipped toggle
                // leaves both the cache and the row as they were.
                getModel().setValue(ACTIVITY_STATE, newState, evt.getRow());
            }
        }
    }

    /**
     * 初始化基本信息的任免活动与申请任免人员信息
     */
    private void initAppRemAndJob(Long billId) {
        // Two ids are involved here: billId locates the record, while appremregid is only passed
        // along for the job text.
        Long appRemBillId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");
        //先查出申请人员的人力基础
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        DynamicObject appRemInfo = service.getAppRemInfo(billId);
        if (!HRObjectUtils.isEmpty(appRemInfo)) {
            // 任免申请类型
            String appRemType = appRemInfo.getString("appremtype");
            // Only appremtype "1" counts as the app type; any other value, null included, shows
            // the rem label and icon.
            Boolean isAppType = StringUtils.equals(appRemType, "1");
            // 按任免类型切换任职/免职的标签和图标显示
            getView().setVisible(isAppType, new String[]{"labelapp"});
            getView().setVisible(!isAppType, new String[]{"labelrem"});
            getView().setVisible(isAppType, new String[]{"vectorapp"});
            getView().setVisible(!isAppType, new String[]{"vectorrem"});
            //基本信息岗位字段，展示任免申请人员任免/任职前/后岗位
            String appRemJobInfo = (ServiceFactory.getService(AppRemRegService.class)).getAppRemJobInfo(appRemInfo, appRemBillId);
            // The label shows whatever string getAppRemJobInfo returns for this record.
            Label jobLabel = (Label) this.getControl("labeljob");
            jobLabel.setText(appRemJobInfo);
        }
    }
}
