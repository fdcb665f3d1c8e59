/*
 * Drives the list of evaluation person records ("soecadm_demevalper"). When the list is opened
 * with the custom params "appremregid" or "org", both the query filters and the filter panel
 * defaults are narrowed to match them. Clicking the "demevalno" link finds the evaluation bill for
 * the focused row, then opens either that bill or its task's tracking list, depending on the task
 * status. The "tbl_inpdemeval" operation is checked in beforeDoOperation: at most 200 rows, one
 * organization, and a compatible "isacrpersonnel" flag. Once any row succeeds, afterDoOperation
 * opens a new evaluation bill that carries the succeeded ids.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * @description: 民主测评人员信息清单
 */
public class DemEvalPerBillList extends HRCoreBaseBillList {

    /**
     * 单次可操作最多的数据量
     */
    private static final Integer MAX_SELECTED_LIST = 200;

    /**
     * Static, so every instance of this plugin shares them; one loads person rows by id and the
     * other loads evaluation bills by person id.
     */
    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // With a registration id, rows are limited to that registration and to activitystatus "0"
        // to "3"; filterContainerInit sets the same four values as panel defaults so the panel
        // matches the query.
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            QFilter qFilter = new QFilter("appremregid", "=", appRemRegId)
                    .and("activitystatus", "in", Lists.newArrayList("0", "1", "2", "3"));
            setFilterEvent.getQFilters().add(qFilter);
        }
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // Only a Long or Integer org reaches the query, whereas filterContainerInit sets a default
        // for any non-null org; for example, a String "100" sets the panel default but adds no
        // QFilter here.
        if (Objects.nonNull(org) && ((org instanceof Long) || (org instanceof Integer))) {
            QFilter qFilter = new QFilter("org", "=", org);
            setFilterEvent.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if (Objects.nonNull(org)) {
            // The default is written as the string form of the param on the "org.id" column.
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            filterColumn.setDefaultValue(String.valueOf(org));
        }
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0", "1", "2", "3"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The "close" item closes the parent form rather than this list; sendFormAction then
        // pushes the parent's pending close through this view.
        if ("close".equals(evt.getOperationKey())) {
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("demevalno".equals(args.getFieldName())) {
            // Cancelling suppresses the platform's default link handling, so only the forms chosen
            // below open.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is a person record id and is cast to Long.
            Long demEvalPerId = (Long) listView.getFocusRowPkId();
            DynamicObject demEval = demEvalQueryService.getDemEvalByPerId(demEvalPerId);
            // Nothing opens when no evaluation bill is linked to the person.
            if (Objects.isNull(demEval)) {
                return;
            }
            String status = demEval.getString("evaltaskstatus");
            IListView listview = (IListView) this.getView();
            long billId = (Long) listview.getFocusRowPkId();
            // Status "1" opens the bill itself (subject to the modifier check); any other status,
            // including null, opens the task tracking list.
            if ("1".equals(status)) {
                showDemEvalHandle(demEval, billId);
            } else {
                showEvalTaskHandle(demEval, billId);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only "tbl_inpdemeval" is vetted here; other operations pass through untouched.
        if ("tbl_inpdemeval".equals(operate.getOperateKey())) {
            initDemEvalHandle(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("tbl_inpdemeval".equals(args.getOperateKey())) {
            // With at least one success, the default message is hidden and a new bill is opened.
            // With none, the result messages go to OperateResultNumberConvertName for
            // "soecadm_demevalper".
            if (0 != args.getOperationResult().getSuccessPkIds().size()) {
                args.getOperationResult().setShowMessage(false);
                showDemEvalFormHandle(args);
            } else {
                OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_demevalper");
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the "fullnumber" column; all other columns keep their settings.
        args.getListColumns().stream().filter((column) -> {
            return HRStringUtils.equals(column.getListFieldKey(), "fullnumber");
        }).forEach((column) -> {
            column.setFixed(true);
        });

    }

    /**
     * 查看评价任务handle
     */
    private void showEvalTaskHandle(DynamicObject demEval, long billId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_evaltracklist");
        // The page id joins this page id, the form id and the row id, so the same row always
        // yields the same id and different rows yield different ones.
        formShowParameter.setPageId(this.getView().getPageId() + "soecadm_evaltracklist" + billId);
        // The task id is passed under "taskid", the key that DemEvalTaskAdjEndDatePlugin reads
        // from its parent form.
        formShowParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin", demEval.getString("billno"));
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查看民主测评表单handle
     */
    private void showDemEvalHandle(DynamicObject demEval, long billId) {
        // Only the user recorded as the bill's modifier may open it; anyone else gets a tip and
        // nothing opens.
        if (demEval.getDynamicObject("modifier").getLong("id") != UserServiceHelper.getCurrentUserId()) {
            this.getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看修改。", "DemEvalPerList_2", "sihc-soecadm-formplugin"));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("soecadm_demeval");
        showParameter.setPkId(demEval.getLong("id"));
        showParameter.setPageId(this.getView().getPageId() + "soecadm_demeval" + billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin", demEval.getString("billno"));
        // The status starts as EDIT and drops to VIEW when this permission check on
        // "soecadm_demeval" fails.
        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_demeval", "4715a0df000000ac");
        showParameter.setStatus(OperationStatus.EDIT);
        if (!modifyPerm) {
            showParameter.setStatus(OperationStatus.VIEW);
        }

        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }


    /**
     * 显示民主测评表单
     *
     * @param args 操作事件参数
     */
    private void showDemEvalFormHandle(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // The whole success id list is passed as "demevalperid", so the new bill receives only the
        // ids that passed, not every selected row.
        List<Object> successPkIdList = operationResult.getSuccessPkIds();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setFormId("soecadm_demeval");
        showParameter.setCustomParam("demevalperid", successPkIdList);
        OpenStyle openStyle = showParameter.getOpenStyle();
        // The open style is null-guarded; when it is absent, the form opens with its default show
        // type.
        Optional.ofNullable(openStyle).ifPresent((style) -> {
            style.setShowType(ShowType.MainNewTabPage);
        });
        this.getView().showForm(showParameter);
    }

    /**
     * 发起民主测评的入口检查
     *
     * @param args 操作事件参数
     */
    private void initDemEvalHandle(BeforeDoOperationEventArgs args) {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // The limit is inclusive: 200 rows proceed, while 201 cancel with a tip.
        if (MAX_SELECTED_LIST < selectedRowList.size()) {
            listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。",
                    "OperateExecutionApplicationService_0", "sihc-soecadm-business",
                    new Object[]{MAX_SELECTED_LIST}));
            args.setCancel(true);
            return;
        }
        // Each selected row's primary key is cast to Long before the person records are reloaded.
        List<Long> selectedIdList = selectedRowList.stream().map((selectedRow) -> {
            return (Long) selectedRow.getPrimaryKeyValue();
        }).collect(Collectors.toList());

        List<DynamicObject> demEvalPerList = demEvalPerQueryService.getDemEvalPerByIdList(selectedIdList);
        // Rows are counted by distinct org id. For example, orgs 10, 10 and 20 give 2, so the
        // operation is cancelled. An empty result gives 0 and passes.
        long orgCount = demEvalPerList.stream().map((demEvalPer) -> {
            return demEvalPer.get("org.id");
        }).distinct().count();
        if (orgCount > 1L) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            this.getView().showTipNotification(ResManager.loadKDString("待民主测评人员的人事管理组织不同，无法%s。",
                    "DemEvalPerList_0", "sihc-soecadm-formplugin", new Object[]{operate.getOperateName()}));
            args.setCancel(true);
            return;
        }
        // Examples of distinct flag values: ["0","1"] cancels; ["1"] alone passes; ["0",""] passes
        // because no "1" is present.
        List<String> crossPersonnelList = demEvalPerList.stream().map((demEvalPer) ->
                demEvalPer.getString("isacrpersonnel")).distinct().collect(Collectors.toList());

        // Cancels when the selected rows differ in the flag and one of them has "1".
        if (crossPersonnelList.size() > 1 && crossPersonnelList.contains("1")) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            this.getView().
                    showTipNotification(ResManager.loadKDString("仅相同干部管理权的单据允许%s。",
                            "DemEvalPerList_1", "sihc-soecadm-formplugin", new Object[]{operate.getOperateName()}));
            args.setCancel(true);
        }
    }

}
