/*
 * Serves the batch drafting application list. It narrows the list query, fills the reason column
 * and the operation column for each row, and widens data permission to draft bills before
 * operations run. It also opens follow-up modal forms after some operations. beforePackageData
 * loads the reasons for the page into the maps field, and packageData then reads that field for
 * each cell, so the two share it and must run in that order. beforeDoOperation puts the focused
 * row id in the page cache under FOCUS_ID, afterDoOperation reads it to open the completion form,
 * and closing that form refreshes the list through closedCallBack.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;

/**
 * @Description 批量拟文申请列表
 */

public class DispBatchBillList extends HRCoreBaseBillList implements ListSelectCountCheck {

    /**
     * Page-cache key under which selectCurOpRow stores the focused row's primary key as a string,
     * read back by afterDoOperation when it opens the completion form.
     */
    public static final String FOCUS_ID = "focusId";
    /**
     * Error code compared with the only error of a completedisp result; when it matches, the
     * completion dialog still opens.
     */
    public static final String DATAMUTEX = "datamutex";

    private final DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);
    private final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    /**
     * Read once per plugin instance. It decides whether the billstatus column is shown in
     * beforeBindData and whether the billstatus filter fields are removed in filterContainerInit.
     */
    private final Boolean approvalFlag = (Boolean) outParamConfigService.getConfigParamVal("outmsgexam");

    /**
     * 获取禁用 或者  中止的原因
     */
    Map<Long, String> maps = Maps.newHashMapWithExpectedSize(16);

    /**
     * Builds the list query in four steps: an id and status filter when appremper is a List, an
     * org filter, a custom filter controlling who sees drafts, and a widening of data-permission
     * rules on dispbatchapprem.adminorg so drafts can pass them.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 获取历史记录
        final Object appremper = getView().getFormShowParameter()
                .getCustomParam("appremper");
        final Object org = getView().getFormShowParameter()
                .getCustomParam("org");
        if (appremper instanceof List) {
            // Restricts the list to the given ids and to dispbillstatus A to F, the same values
            // filterContainerInit sets as the default of that filter field.
            QFilter qFilter = new QFilter("id", "in", appremper).and("dispbillstatus", "in", Lists.newArrayList("A", "B", "C", "D", "E", "F"));
            event.getQFilters().add(qFilter);
        }

        // The org parameter may arrive as Long or Integer, and both branches add the same equality
        // filter; any other type, including null, adds no org condition.
        if (org instanceof Long) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        } else if (org instanceof Integer) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }

        /*
         * 非暂存单据全部可见，暂存单据仅在修改人为空、当前用户或管理员时可见
         * */

        QFilter statusFilter = new QFilter("billstatus", "!=", "A")
                .and("billstatus", "!=", "G");

        // Matches the bills treated as drafts, billstatus A or G, the complement of statusFilter.
        QFilter saveStatus = new QFilter("billstatus", "=", "A").or("billstatus", "=", "G");
        // A modifier of 0 stands for the empty modifier in the comment above; the or and and calls
        // below are made for their effect on these filters and their return values are not kept.
        QFilter noPersonFilter = new QFilter("modifier", "=", 0L);
        noPersonFilter.or("modifier", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier", "=", AppRemRegConstants.CREATOR_ADMIN);
        saveStatus.and(noPersonFilter);
        // The result is billstatus not in (A, G) OR (billstatus in (A, G) AND modifier in (0,
        // current user, admin constant)); for example, a draft last modified by another user is
        // hidden, while a submitted bill shows whatever its modifier.
        statusFilter.or(saveStatus);

        // Goes into the custom filters, kept apart from the QFilters list that received the id and
        // org conditions.
        event.getCustomQFilters().add(statusFilter);

        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        // 数据权限中含管理组织条件时，同时放开暂存单据
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter qFilter : dataPermQFilters) {
                // Null entries in the permission list are skipped instead of being dereferenced.
                if (qFilter == null) {
                    continue;
                }
                String property = qFilter.getProperty();
                if (HRStringUtils.equals("dispbatchapprem.adminorg", property)) {
                    // saveStatus already carries the modifier condition here, so the permission
                    // rule lets through only those drafts that the custom filter also shows.
                    qFilter.or(saveStatus);
                } else {
                    // Nested conditions are searched too. The draft clause goes on each matching
                    // nest, so the rule's other conditions still apply.
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter nestFilter = nest.getFilter();
                            if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(), "dispbatchapprem.adminorg")) {
                                nestFilter.or(saveStatus);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Collects the ids of the current page, queries their batch records and maps each id to
     * disablereason when dispbillstatus is E, to stopreason when it is F, and to an empty string
     * otherwise. For example, page ids [1, 2] with 1 in E and 2 in B give {1: its disable reason,
     * 2: ""}.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageDataList = event.getPageData();
        // 获取当前页全部的id，查询禁用/中止的原因回显到列表中
        List<Long> idList = pageDataList.stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toList());
        final DynamicObject[] queryDispBatchByIds = this.dispBatchQueryService.queryDispBatchByIds(idList);
        for (DynamicObject batch : queryDispBatchByIds) {
            // Rows in other statuses store an empty string, so packageData blanks their reason
            // cell instead of leaving its bound value.
            String reason = "";
            final String dispBillStatus = batch.getString("dispbillstatus");
            if ("E".equals(dispBillStatus)) {
                reason = batch.getString("disablereason");
            } else if ("F".equals(dispBillStatus)) {
                reason = batch.getString("stopreason");
            }
            this.maps.put(batch.getLong("id"), reason);
        }
    }

    /**
     * Called for each cell. In the operation column it shows the completedisp item only when
     * dispbillstatus is C, and in the disablereason column it replaces the value with the reason
     * loaded in beforePackageData.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        final DynamicObject rowData = event.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        final String fieldKey = columnDesc.getFieldKey();
        long id = event.getRowData().getLong("id");
        final String dispBillStatus = rowData.getString("dispbillstatus");
        if (event.getSource() instanceof ListOperationColumnDesc) {
            // The formatted value of an operation column is handled as the list of its operation
            // items, and visibility is set on those items in place.
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // 判断是否展示完成拟文操作
            operationColItems.stream().filter(t -> "completedisp".equals(t.getOperationKey())).forEach(t -> t.setVisible("C".equals(dispBillStatus)));
        }
        // 回显拟文申请单中禁用或者中止的原因
        if ("disablereason".equals(fieldKey)) {
            // An id missing from maps keeps its original formatted value.
            if (this.maps.containsKey(id)) {
                event.setFormatValue(this.maps.get(id));
            }
        }
    }

    /**
     * Order matters: the selection count check runs for every operation except refresh and new,
     * then selectCurOpRow narrows a completedisp selection to the focused row, and only then are
     * the selected ids compared with the rows the data rule allows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 除刷新和新增外，校验列表选中行数
        if (!"refresh".equals(operateKey) && !"new".equals(operateKey)) {
            listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }

        selectCurOpRow(operateKey);

        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        // Selected primary keys are cast to Long, so the comparison below is by Long value.
        List<Long> idList = listSelectedData.stream()
                .map(t -> (Long) t.getPrimaryKeyValue()).collect(Collectors.toList());
        /*
         * 按数据规则查询有权限的单据，管理组织条件同时放开暂存单据
         * */
        final String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        final String permissionItemId = operate.getPermissionItemId();
        // Data rule for entity soecadm_dispbatch under this operation's permission item.
        QFilter dataRule = AuthorityExternalService.getDataRule("soecadm_dispbatch", permissionItemId, null);

        QFilter saveStatus = new QFilter("billstatus", "=", "A").or("billstatus", "=", "G");

        // Same widening as in setFilter, except that this saveStatus is only billstatus A or G,
        // with no modifier condition.
        if (dataRule != null) {
            String property = dataRule.getProperty();
            if (HRStringUtils.equals("dispbatchapprem.adminorg", property)) {
                dataRule.or(saveStatus);
            } else {
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "dispbatchapprem.adminorg")) {
                            filter.or(saveStatus);
                        }
                    }
                }
            }

        }

        // Queries the ids of all bills of this list's bill form that match the widened rule.
        final DynamicObject[] objects = hrBaseServiceHelper.query("id", new QFilter[]{dataRule});
        List<Long> motionPreIds = Arrays.stream(objects)
                .map(t -> t.getLong("id")).collect(Collectors.toList());

        // 判断当前选中数据是否都在有权限的数据中
        boolean hasRight = true;
        // Example: selected [10, 11] and permitted [10, 12] give hasRight false at 11, so the
        // operation keeps its normal permission check. An empty selection leaves hasRight true.
        for (Long appRemRegId : idList) {
            if (!motionPreIds.contains(appRemRegId)) {
                hasRight = false;
                break;
            }
        }
        // 如果当前权限数据符合要求 跳过检验权限
        if (hasRight) {
            // Stored as the string "true" in the operation option so the operation skips its own
            // data permission check.
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }

    }

    /**
     * When the list is opened with isTrackDetails set to true, the close controls are hidden; null
     * or false leaves them visible.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 获取是否是从”拟文轨迹“进行跳转的参数
        Boolean isFromTrackPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            this.getView().setVisible(Boolean.FALSE, "tblclose", "tbl_close", "close");
        }
    }

    /**
     * Handles three follow-ups: after viewattachment succeeds it opens the attachment form for the
     * focused row, after customdiscard it opens the reason form, and after completedisp it may
     * open the completion form. donothing_discard refreshes the list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = args.getOperateKey();
        if (operationResult != null && operationResult.isSuccess() && "viewattachment".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soecadm_dispattachment");
            formShowParameter.setCustomParam("paramDispBatchId", getFocusRowPkId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }

        // 废弃成功后弹出原因填写界面
        if ("customdiscard".equals(operateKey) && !operate.getOption().containsVariable("op_is_pop") && operationResult != null) {
            final List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                // 不在frm展示提示信息
                operationResult.setShowMessage(false);

                this.showDiscardRsnForm();
                this.clearFailRow(this.getView(), this.getSelectedRows(), operationResult);
            }
        }

        AbstractOperate absOperate = (AbstractOperate) args.getSource();
        OperateOption option = absOperate.getOption();
        if(operationResult != null && "completedisp".equals(operateKey) && !option.containsVariable("op_is_pop")){
            boolean success = operationResult.isSuccess();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            boolean errEmpty = operationResult.getAllErrorOrValidateInfo().isEmpty();
            boolean existMutexError = allErrorOrValidateInfo.size() == 1 && DATAMUTEX.equals(((OperateErrorInfo) allErrorOrValidateInfo.get(0)).getErrorCode());
            // Parsed as (!success && errEmpty) || existMutexError. A failure with no error info
            // opens the dialog, and so does a single datamutex error. A failure with two errors
            // does not, and neither does a success with no errors.
            boolean showDialog = !success && errEmpty || existMutexError;
            if(showDialog){
                // 操作关闭消息展示
                operationResult.setShowMessage(false);
                // 打开处理
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("soecadm_completedisp");
                // 将当前选择的焦点id传递到拟文动态表单页面
                String focusId = this.getView().getPageCache().get(FOCUS_ID);
                // focusId is the string that selectCurOpRow cached during beforeDoOperation of
                // this same operation.
                formShowParameter.setCustomParam("paramDispBatchId", focusId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback id matches the one closedCallBack checks, so closing the form
                // refreshes the list.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_completedisp"));
                this.getView().showForm(formShowParameter);
            }
        }
        // 废弃不做调整时刷新列表
        if ("donothing_discard".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("soecadm_completedisp".equals(actionId)) {
            // 关闭拟文详情界面后刷新当前列表，保证列表中的状态是正确的
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * On close, the parent page is closed only when it is a soecadm_displist form, and its actions
     * are then sent through this view.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if ("close".equals(key)) {
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter()
                    .getParentPageId());
            if (parentView != null && "soecadm_displist".equals(((FormView) parentView).getFormId())) {
                // 关闭父页面
                parentView.close();
                this.getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * Leaves new bills unchanged. Otherwise it titles the form with the bill number and picks EDIT
     * or VIEW from outmsgoa, outmsgexam, the list row's billstatus and the stored dispbillstatus.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        if (OperationStatus.ADDNEW == event.getParameter().getStatus()) {
            return;
        }
        // 修改表单界面标题为，拟稿发文申请单-单据编号
        IListView iListView = (IListView) this.getView();
        ListSelectedRow currentSelectedRowInfo = iListView.getCurrentSelectedRowInfo();
        // 获取当前选中数据的单据状态
        String billStatus = currentSelectedRowInfo.getBillStatus();
        BillShowParameter parameter = event.getParameter();
        parameter.setCaption(ResManager.loadKDString("拟稿发文申请单-%s", "DispBatchBillList_0", "sihc-soecadm-formplugin",
                currentSelectedRowInfo.getBillNo()));
        Long primaryKey = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        final DynamicObject[] batchs = this.dispBatchQueryService.queryDispBatchByIds(Collections.singletonList(primaryKey));

        final DynamicObject batch = batchs[0];
        boolean flag = batch.getBoolean("outmsgexam");
        boolean oa = batch.getBoolean("outmsgoa");
        final String dispBillStatus = batch.getString("dispbillstatus");
        // Worked cases: oa false, exam true, billstatus G gives EDIT; oa false, exam false,
        // dispbillstatus B gives VIEW; oa true, dispbillstatus D gives VIEW and C gives EDIT.
        if (!oa) {
            if (flag) {
                if ("A".equals(billStatus) || "G".equals(billStatus)) {
                    parameter.setStatus(OperationStatus.EDIT);
                } else {
                    parameter.setStatus(OperationStatus.VIEW);
                }
            } else {
                if ("A".equals(dispBillStatus)) {
                    parameter.setStatus(OperationStatus.EDIT);
                } else {
                    parameter.setStatus(OperationStatus.VIEW);
                }
            }
        } else {
            if (!"F".equals(dispBillStatus)
                    && !"D".equals(dispBillStatus)) {
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The billstatus column shows only when the outmsgexam config value is true.
        this.getView().setVisible(this.approvalFlag, "billstatus");

    }

    /**
     * Removes the billstatus filter fields when approvalFlag is false, and presets dispbillstatus
     * A to F and org.id to match the conditions setFilter adds for the same custom parameters.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // 是否走OA审批：不走OA审批,移除状态过滤字段
        if (!this.approvalFlag) {
            commonFilterColumns.remove(new FilterColumn("billstatus"));
            schemeFilterColumns.remove(new FilterColumn("billstatus"));
        }

        // 获取历史参数初始化
        final Object appremper = this.getView().getFormShowParameter()
                .getCustomParam("appremper");
        if (appremper instanceof List) {
            FilterColumn filterColumn = args.getFilterColumn("dispbillstatus");
            filterColumn.setDefaultValues(new Object[]{"A", "B", "C", "D", "E", "F"});
        }

        final Object org = this.getView().getFormShowParameter()
                .getCustomParam("org");
        if (org instanceof Long) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            // Filter default values are given as strings, so Long and Integer org ids both become
            // their decimal text.
            filterColumn.setDefaultValue(String.valueOf(org));
        } else if (org instanceof Integer) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            filterColumn.setDefaultValue(String.valueOf(org));
        }

    }

    /**
     * Opens the reason form as a modal with no parameters and no close callback.
     */
    private void showDiscardRsnForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_disablereason");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only for completedisp: it caches the focused primary key as a string, which is "null" when
     * there is no focus row, and passes billlistap the row keys of only those selected rows whose
     * key equals it. For example, selected keys 5 and 7 with focus 7 pass just the row key of 7.
     */
    private void selectCurOpRow(String operateKey) {
        if ("completedisp".equals(operateKey)) {
            // 获取点击完成拟文那一行的主键id
            final Object focusRowPkId = getFocusRowPkId();
            this.getView().getPageCache().put(FOCUS_ID, String.valueOf(focusRowPkId));
            // 获取到当前页面的列表控件
            final BillList billList = (BillList) this.getView().getControl("billlistap");
            int[] sucRowKey = getSelectedRows().stream().filter(t -> Objects.equals(focusRowPkId, t.getPrimaryKeyValue()))
                    .map(ListSelectedRow::getRowKey).mapToInt(t -> t).toArray();
            billList.selectRows(sucRowKey);
        }
    }

}
