/*
 * Drives a multi-person edit form whose entry rows each describe one approval activity, filled
 * from the ids and a context string passed by the opener. Row edits, additions from a filtered
 * list picker, and row deletes are checked here. On save, the date rule and a permission check run
 * before the data is saved. The outcome goes back to the parent, and attachments opened from rows
 * are moved to the parent page. The page cache keeps the set of activity ids whose attachments
 * were opened, so that the save step knows which attachments to transfer.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleContext;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @introduction 多人征求意见单据插件
 */
public class MultipleFormPlugin extends AbstractFormPlugin implements CellClickListener {
    /**
     * 返回附件缓存标识
     */
    private static final String ATTACH_BILL_IDS = "attachbillids";

    /**
     * 单据头信息
     */
    private MultipleContext getContext() {
        // A new context is built from the "param" string on each call, so calls share no state
        // except what the string carries.
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        return new MultipleContext(param);
    }

    /**
     * 返回附件
     */
    private Set<Object> getAttachBillIds() {
        // The set is rebuilt from the cache on each call. Entries are parsed back as Long, so ids
        // stored as other types come back as Long.
        Set<Object> billIds = new HashSet<>(16);
        String cached = this.getView().getPageCache().get(ATTACH_BILL_IDS);
        if (cached != null && !cached.isEmpty()) {
            for (String billId : cached.split(",")) {
                billIds.add(Long.valueOf(billId));
            }
        }
        return billIds;
    }

    private void addAttachBillId(Object billId) {
        // A null id is ignored, so it never enters the cache string.
        if (billId == null) {
            return;
        }
        Set<Object> billIds = getAttachBillIds();
        billIds.add(billId);
        // The whole set is rewritten. The set removes duplicates, so opening the same row twice
        // stores its id once.
        this.getView().getPageCache().put(ATTACH_BILL_IDS,
                billIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes cellClick receive clicks on the "entryentity" grid, including the
        // attachment column.
        this.getEntryGrid().addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String param = (String) formShowParameter.getCustomParam("param");
        MultipleContext context = new MultipleContext(param);
        List<Long> appIds = (List<Long>) formShowParameter.getCustomParam("subCheckList_ids");
        // One empty row is created per record found for the requested ids, then filled by index.
        // The list is reversed first, so row 0 receives its last element.
        List<DynamicObject> selectData = context.getSelectData(appIds);
        // Rows are created before the reversal, which is fine because reversing keeps the size the
        // same.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", selectData.size());
        Collections.reverse(selectData);
        for (int i = 0; i < selectData.size(); i++) {
            model.setValue("activityid",selectData.get(i).getLong("id"), i);
            model.setValue("name",selectData.get(i).getString("fullname"), i);
            model.setValue("number",selectData.get(i).getString("fullnumber"), i);
            model.setValue("solidate",selectData.get(i).getDate("solidate"), i);
            model.setValue("verdate",selectData.get(i).getDate("verdate"), i);
            model.setValue("verifier",selectData.get(i).getDynamicObjectCollection("verifier"), i);
            model.setValue("conobs",selectData.get(i).getString("conobs"), i);
            model.setValue("versitexplan",selectData.get(i).getString("versitexplan"), i);
        }
        // A missing "poptips" parameter would fail this unboxing.
        boolean isPopTips = (Boolean) formShowParameter.getCustomParam("poptips");
        if (isPopTips) {
            this.getView().showTipNotification(ResManager.loadKDString("仅可对状态为待处理的人选发起，已为您过滤不符合条件的人选。", "MultipleFormPlugin_0", "sihc-soecadm-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取到当前的操作
        String operateKey = formOperate.getOperateKey();
        //入参
        DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        if ("deleteentry".equals(operateKey)) {
            // The last remaining row can never be deleted.
            if (collection.size() == 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少保留一行数据。", "MultipleFormPlugin_1", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }
            EntryGrid entryView = (EntryGrid) this.getView().getControl("entryentity");
            int length = entryView.getSelectRows().length;
            // Deleting every row at once is also blocked. For example, with 3 rows and 3 selected,
            // the operation is cancelled.
            if (collection.size() == length) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少保留一行数据。" ,"MultipleFormPlugin_1", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }

        }
        if("newentry".equals(operateKey)){
            // Asks the HR permission service for the administrative organizations the current user
            // may see in this app.
            Object[] params=new Object[]{RequestContext.get().getCurrUserId(),AppMetadataCache.getAppInfo("soecadm").getId(),"soecadm_waitdisp","47150e89000000ac","adminorg",new HashMap<>()};
            DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, "hrcs");
            AuthorizedOrgResult result = (AuthorizedOrgResult)service.invoke("kd.hrmp.hrcs.servicehelper.ServiceFactory", "IHRCSBizDataPermissionService", "getUserAdminOrgsF7", params);
            //过滤条件
            QFilter qFilter=new QFilter("activitystatus","=","0");
            if (!result.isHasAllOrgPerm()){
                //获取当前用户所管理的行政组织
                QFilter returnQFilter =new QFilter("org","in",result.getHasPermOrgs());
                // Users without all-organization permission see only activities in their permitted
                // organizations.
                qFilter=qFilter.and(returnQFilter);
            }
            // A multi-select list picker is opened; its result returns through closedCallBack with
            // action id "soecadm_mulchoicepop".
            ListShowParameter showListForm = kd.bos.form.ShowFormHelper.createShowListForm("soecadm_subcheck_list", true, 0, true);
            showListForm.getListFilterParameter().setFilter(qFilter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "soecadm_mulchoicepop"));
            //获取已选中的审批环节列表
            List<Long> selectSubCheckIds = getContext().getSelectSubCheckIds(collection);
            // The ids already in the grid are passed so the picker can take account of them.
            showListForm.setCustomParam("selectSubCheckIds",selectSubCheckIds);
            showListForm.setFormId("soebs_listf7maxselectn");
            this.getView().showForm(showListForm);
        }
        if ("save".equals(operateKey)) {
            MultipleContext context = getContext();
            //权限校验
            if (!context.judgeAuth()){
                // A failed permission check cancels the save before any date check or data write.
                this.getView().showErrorNotification(context.getAuthTips());
                args.setCancel(true);
                return;
            }
            //审批环节ID---成功审批环节会返回到父页面进行清除
            List<Long> failList = new ArrayList<>(1);
            //核查日期大于征求日期的数据
            List<DynamicObject> checkDate = context.checkDate(collection);
            // The save goes ahead only if no row breaks the date rule.
            if (checkDate.size() == 0) {
                Pair<List<Long>, List<Long>> resultPair = context.filterFailData(collection, failList);
                //保存
                context.saveData(collection);
                // The parent receives the check result pair and the area caption together in one
                // map.
                Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
                returnMap.put("checkResult", resultPair);
                returnMap.put("opcaption", context.getAreaEnum());
                this.getView().returnDataToParent(returnMap);
            } else {
                StringBuilder sbd = new StringBuilder();
                String resultTips;
                // More than five offending rows are cut down to five names and a count. For
                // example, 7 rows give "A，B，C，D，E等7人".
                if (checkDate.size() > 5) {
                    //取前 5 个
                    for (DynamicObject dyn : checkDate.subList(0, 5)) {
                        sbd.append(dyn.getString("name")).append("，");
                    }
                    // Removes the trailing full-width comma added after the last name.
                    String nameTips = sbd.substring(0, sbd.length() - 1);
                    resultTips = String.format("%s等%s人", nameTips, checkDate.size());
                } else {
                    //直接拼接
                    for (DynamicObject dyn : checkDate) {
                        sbd.append(dyn.getString("name")).append("，");
                    }
                    resultTips = sbd.substring(0, sbd.length() - 1);
                }
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”核查日期应晚于征求日期。", "subcheckcommon_1", "sihc-soecadm-formplugin"), resultTips));
                // Cancelling keeps the form open so the user can correct the dates.
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            // Attachments collected from opened rows move from this page to the parent page's
            // "attachmentpanelap" panel.
            SoeCadmMaintainAttachUtils.transferAttach(this.getView().getPageId(), getAttachBillIds(), getContext().getPageId(),"attachmentpanelap");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("soecadm_mulchoicepop".equals(actionId)){
            // Null return data means the picker was closed without a choice.
            if (event.getReturnData() == null){
                return;
            }
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int returnSize = returnData.size();
            int oldSize=collection.size();
            // The first check rejects a choice of more than 200 records. The second also rejects a
            // choice that would take the grid past 200; for example, 150 existing rows plus 60
            // chosen are rejected.
            if (returnSize>200){
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MultipleFormPlugin_2","sihc-soecadm-formplugin", 200));
                return;
            }
            if (returnSize+oldSize>200){
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MultipleFormPlugin_2","sihc-soecadm-formplugin", 200));
                return;
            }
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            List<Long> subCheckIds=Arrays.stream(primaryKeyValues).map(obj -> (Long) obj).collect(Collectors.toList());
            // The row count follows the activities returned, which may differ from the number of
            // ids chosen.
            List<DynamicObject> activities = getContext().getActivityDynBySubCheckIds(subCheckIds);
            IDataModel model = this.getView().getModel();
            // New rows are added after the existing ones, so writes start at oldSize. For example,
            // with 3 existing rows and 2 activities, rows 3 and 4 are filled.
            this.getView().getModel().batchCreateNewEntryRow("entryentity", activities.size());
            for (int i = 0; i < activities.size(); i++) {
                model.setValue("activityid",activities.get(i).getLong("id"), i+oldSize);
                model.setValue("name",activities.get(i).getString("fullname"), i+oldSize);
                model.setValue("number",activities.get(i).getString("fullnumber"), i+oldSize);
                model.setValue("solidate",activities.get(i).getDate("solidate"), i+oldSize);
                model.setValue("verdate",activities.get(i).getDate("verdate"), i+oldSize);
                model.setValue("verifier",activities.get(i).getDynamicObjectCollection("verifier"), i+oldSize);
                model.setValue("conobs",activities.get(i).getString("conobs"), i+oldSize);
                model.setValue("versitexplan",activities.get(i).getString("versitexplan"), i+oldSize);
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();

        // Only the operation column opens the attachment panel; clicks on other cells do nothing.
        if(fieldKey.equals("operationcolumnap")){
                Object entryRowBillId=getEntryRowBillId(event.getRow());
                SoeCadmMaintainAttachUtils.openForm(this.getView(),entryRowBillId,getContext().getPageId(),"attachmentpanelap");
            // The id is recorded so a later save transfers this row's attachments.
            addAttachBillId(entryRowBillId);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 获取分录行活动ID
     * @param row 行号
     * @return 活动ID
     */
    private Object getEntryRowBillId(int row){
        // Reads the row from the grid's bound entry data by index and returns its activity id,
        // which may be null.
        DynamicObject dataEntity = ((DynamicObject[])this.getEntryGrid().getEntryData().getDataEntitys())[row];
        return dataEntity.get("activityid");
    }

    private EntryGrid getEntryGrid(){
        return (EntryGrid) this.getControl("entryentity");
    }
}
