/*
 * Plugin for the list of persons waiting for dispatch. It narrows the list by the "appremper" id
 * list and the "org" custom params that the host form passes in, and it presets matching defaults
 * in the filter panel. The "applydispbatch" operation is gated by three chained predicates:
 * selection count, a single HR organization, and a uniform cross-personnel flag. After the
 * operation succeeds, a new batch bill opens with the successful ids and the org of the first
 * selected row. Clicking a batch number opens that batch bill in edit or view mode, depending on
 * its statuses, its OA flag, its modifier and the user's permission. Both kinds of opening choose
 * the OA or non-OA batch form from the "outmsgoa" configuration.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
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
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.domain.repository.permission.PermissionRepository;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ArrayUtils;

/**
 * description: 待发文人员
 */
public class WaitDispBillList extends HRCoreBaseBillList implements ListSelectCountCheck {
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    /**
     * These services are per instance, unlike the static config service; the crossPersonnel
     * predicate and the hyperlink handler use them.
     */
    private final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);
    private final DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Any List counts as the id list; it holds registration ids, and an empty list still adds
        // an "in" filter with no values.
        Object customParam = getView().getFormShowParameter().getCustomParam("appremper");
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if (customParam instanceof List) {
            // Only activity statuses 0, 1, 2 and 9 are kept; filterContainerInit presets the same
            // four codes in the filter panel so the panel matches this filter.
            QFilter qFilter = new QFilter("appremregid", "in", customParam).and("activitystatus", "in", Lists.newArrayList("0", "1", "2", "9"));
            event.getQFilters().add(qFilter);
        }
        // An org that is a Long or an Integer adds an equality filter; any other type, or none,
        // adds no org filter.
        if (org instanceof Long || org instanceof Integer) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object customParam = getView().getFormShowParameter().getCustomParam("appremper");
        if (customParam instanceof List) {
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0", "9", "1", "2",});
        }
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if (org instanceof Long || org instanceof Integer) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            // The org filter default is the id as a string, e.g. 5L becomes "5".
            filterColumn.setDefaultValue(String.valueOf(org));
        }
    }
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Marks the person name and number columns as fixed; all other columns are left as they
        // are.
        args.getListColumns().stream().filter(column ->
                HRStringUtils.equals(column.getListFieldKey(), "appremper.person.name")
                        || HRStringUtils.equals(column.getListFieldKey(), "appremper.person.number"))
                .forEach(column -> column.setFixed(true));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("applydispbatch".equals(operateKey)) {
            // and() short-circuits: the org check runs only if the count check passes, and the
            // cross-personnel check runs only if both earlier checks pass. The count check passes
            // when listSelectCountCheck returns false, and each of the other two checks cancels
            // the operation itself when it fails.
            selectDataCountCheck.and(orgValidate).and(crossPersonnel).test(args);
        }

    }
    /**
     * * 校验选择的数据条数
     * * 人事管理组织不同的人员不能生成单据
     * * 干部管理权不同的人员不能在一个单据里面
     */
    private final Predicate<BeforeDoOperationEventArgs> selectDataCountCheck = args -> !listSelectCountCheck(getView(),args,getSelectedRows());

    /**
     * The selected rows are reduced to a set of main org ids. For example, rows from orgs 5, 5 and
     * 7 give {5, 7}, whose size is 2, so a tip naming the operation is shown and the operation is
     * cancelled; a single org passes.
     */
    Predicate<BeforeDoOperationEventArgs> orgValidate = (args) -> {
        LocaleString operateName = getOperateName(args);
        // 只能选择同一个组织下人员
        Set<Long> orgIds = getSelectedRows().stream().map(ListSelectedRow::getMainOrgId).collect(Collectors.toSet());
        if (orgIds.size() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仅相同“人事管理组织”的待发文人员允许%s。", "WaitDispBillList_2", "sihc-soecadm-opplugin", new Object[0]), operateName));
            args.setCancel(true);
            return false;
        }
        return true;
    };

    Predicate<BeforeDoOperationEventArgs> crossPersonnel = (args) -> {
        LocaleString operateName = getOperateName(args);
        // The selected waiting records are loaded by primary key so that their "isacrpersonnel"
        // flags can be compared.
        List<Long> waitDispatchIds = getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] waitDispatchObjs = waitDispQueryService.queryByIds(waitDispatchIds);
        Set<String> crossPersonnel = Arrays.stream(waitDispatchObjs).map(obj -> obj.getString("isacrpersonnel")).collect(Collectors.toSet());
        // The check fails only when the flags differ and one of them is "1": {"0", "1"} is
        // rejected, while {"1"} or {"0"} passes.
        if (crossPersonnel.size() > 1 && crossPersonnel.contains("1")) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仅相同干部管理权的单据允许%s。", "WaitDispBillList_3", "sihc-soecadm-formplugin", new Object[0]), operateName));
            args.setCancel(true);
            return false;
        }
        return true;
    };

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Message conversion runs for every operation, before the applydispbatch branch.
        OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_waitdisp");
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("applydispbatch".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Only when at least one row succeeded is the standard result message hidden and the
            // new batch form opened with the successful ids; a fully failed operation keeps its
            // message.
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                operationResult.setShowMessage(false);
                showDispBatchForm(successPkIds);
            }
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if ("close".equals(key)) {
            // If the parent page has the form id "soecadm_displist", it is closed as well and its
            // close action is sent to the client; any other parent is left open.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (parentView != null && "soecadm_displist".equals(((FormView) parentView).getFormId())) {
                parentView.close();
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        IListView iListView = (IListView) this.getView();
        // The focus row key is the waiting record's id, and the batch bill is reached through that
        // record's "dispbatchid".
        Long id = (Long) iListView.getFocusRowPkId();
        if ("dispbatchnumber".equals(fieldName)) {
            // The default hyperlink handling is cancelled and the batch bill is opened below
            // instead; clicks on other fields keep the default handling.
            args.setCancel(true);
            DynamicObject[] query = waitDispQueryService.queryByIds(Collections.singletonList(id));
            if (!ArrayUtils.isEmpty(query)) {
                long dispBatchId = query[0].getLong("dispbatchid");
                DynamicObject[] batchByIds = dispBatchQueryService.queryDispBatchByIds(Collections.singletonList(dispBatchId));
                if (!ArrayUtils.isEmpty(batchByIds)) {
                    DynamicObject batchObj = batchByIds[0];
                    String billStatus = batchObj.getString("billstatus");
                    boolean ownStatus = "A".equals(billStatus) || "G".equals(billStatus);
                    // In bill status A or G, which the tip describes as saved or awaiting
                    // resubmission, a user who is not the batch's last modifier gets a tip and
                    // nothing opens.
                    if (ownStatus && UserServiceHelper.getCurrentUserId() != batchObj.getDynamicObject("modifier").getLong("id")) {
                        this.getView().showTipNotification(ResManager.loadKDString("拟稿发文状态为暂存/待重新提交时，仅修改人是自己的单据允许查看、修改。", "WaitDispBillList_5", "sihc-soecadm-formplugin", new Object[0]));
                        return;
                    }
                    String dispBillStatus = batchObj.getString("dispbillstatus");
                    boolean flag = batchObj.getBoolean("outmsgexam");
                    boolean oa = batchObj.getBoolean("outmsgoa");
                    // Without OA and with outmsgexam set, the mode is EDIT only in bill status A
                    // or G, which by now means the user is the modifier. Without OA and without
                    // outmsgexam, it is EDIT only when dispbillstatus is A. With OA, it is VIEW
                    // for dispbillstatus F or D and EDIT otherwise.
                    OperationStatus status;
                    if (!oa) {
                        // 非OA对接
                        if (flag) {
                            if (ownStatus) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        } else {
                            if ("A".equals(dispBillStatus)) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        }
                    } else {
                        // OA对接
                        if ("F".equals(dispBillStatus) || "D".equals(dispBillStatus)) {
                            status = OperationStatus.VIEW;
                        } else {
                            status = OperationStatus.EDIT;
                        }
                    }

                    Boolean paramVal = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
                    // This makes the same form choice as getBillShowParameter, so the permission
                    // below is checked on the form that will actually open.
                    String formId = paramVal ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa";

                    BillShowParameter showParameter = getBillShowParameter(status);
                    boolean isPermExists = PermissionRepository.getInstance().checkOperatePermission(formId, "QXX0003");
                    // EDIT needs both the chosen status and the "QXX0003" permission on that form;
                    // otherwise the bill opens in VIEW, overriding the status set in
                    // getBillShowParameter.
                    showParameter.setStatus(isPermExists && status == OperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
                    showParameter.setPkId(dispBatchId);
                    // The page id is the batch id followed by the user id, e.g. batch 300 and user
                    // 42 give "30042", so the same user reopening the same batch gets the same
                    // page id.
                    showParameter.setPageId(String.valueOf(dispBatchId) + RequestContext.get().getCurrUserId());
                    showParameter.setCaption(ResManager.loadKDString("拟稿发文申请单-%s", "DispBatchBillList_0", "sihc-soecadm-formplugin", new Object[]{query[0].getString("dispbatchnumber")}));
                    // setHasRight is only ever set to TRUE here and never cleared, so other cases
                    // keep the parameter's default.
                    if (("A".equals(dispBillStatus) || "G".equals(billStatus)) && UserServiceHelper.getCurrentUserId() == batchObj.getDynamicObject("modifier").getLong("id")) {
                        showParameter.setHasRight(Boolean.TRUE);
                    }
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * The "outmsgoa" configuration is read again on each call: true selects the OA batch form and
     * false the non-OA one. The form opens in a new main tab with the given status.
     */
    private BillShowParameter getBillShowParameter(OperationStatus operationStatus) {
        BillShowParameter showParameter = new BillShowParameter();
        // 进行分支判断展示哪个表单
        Boolean paramVal = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
        showParameter.setFormId(paramVal ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(operationStatus);
        return showParameter;
    }

    /**
     * The operation name returned here fills the %s in both tip messages.
     */
    private static LocaleString getOperateName(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        return operate.getOperateName();
    }

    private void showDispBatchForm(List<Object> listSelectedData) {
        // ADDNEW opens an empty batch bill, and the successful waiting ids are passed to it as
        // "waitdisp".
        BillShowParameter showParameter = getBillShowParameter(OperationStatus.ADDNEW);
        showParameter.setCustomParam("waitdisp", listSelectedData);
        // 设置人事管理组织：已校验所选人员属于同一人事管理组织，取第一个即可
        Long orgId = getSelectedRows().get(0).getMainOrgId();
        showParameter.setCustomParam("org", orgId);
        showParameter.setCaption(ResManager.loadKDString("新增拟稿发文申请单", "WaitDispBillList_0", "sihc-soecadm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }
}
