/*
 * Filters, decorates and drives the operation column of a bill list whose rows carry appointment
 * and removal status fields. setFilter hides rows still in saved status "A" unless the modifier is
 * empty, the current user or the admin constant, and loosens the org data-permission rule.
 * beforePackageData must run before packageData for each page: it fills affairsTypeMap and
 * viewPerm, which packageData reads to show or hide the confirmtran, viewflow and openappremrec
 * buttons per row. beforeDoOperation checks selection and licence limits, and afterDoOperation
 * opens the follow-up pages. closedCallBack shows a message and refreshes after the
 * confirm-transfer page closes.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.repository.appremaffair.AppRemAffairRepository;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @desc 任免信登记单操作列插件
 */
public class OperationColPlugin extends AbstractListPlugin implements ListSelectCountCheck {

    /**
     * Both services are static, so all plugin instances share them.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Per-page map from row id to affairstype. It stays null until beforePackageData sees a
     * non-empty page, and packageData calls get on it without a null check.
     */
    private Map<Long, String> affairsTypeMap = null;
    private static final AppRemCollApplicationServiceImpl appRemCollApplicationService = kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);
    /**
     * Result of the permission check made in beforePackageData. It is reused for every row of the
     * page when deciding whether openappremrec is visible.
     */
    private boolean viewPerm = false;

    @ExcludeGeneratedReport
    @Override
    public void setFilter(SetFilterEvent event) {
        // The resulting rule is status != A OR (status = A AND (modifier = 0 OR modifier = current
        // user OR modifier = admin constant)). For example, a status A row last modified by
        // another ordinary user is hidden.
        QFilter statusFilter = new QFilter("appremstatus", "!=", "A");
        QFilter saveStatus = new QFilter("appremstatus", "=", "A");
        QFilter noPersonFilter = new QFilter("modifier", "=", 0L);
        // 当前操作人是为一开始录入的用户或者管理员
        noPersonFilter.or("modifier", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier", "=", AppRemRegConstants.CREATOR_ADMIN);
        // saveStatus is mutated in place, so it already carries the modifier conditions when it is
        // reused below in the data-permission filters.
        saveStatus.and(noPersonFilter);
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);

        // 加载同结构的数据权限过滤
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        // Each data-permission filter on authorityentry.authorg is widened. It is either the
        // top-level filter or a nested one.
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null) {
                    continue;
                }
                String property = dataPermQFilter.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    // Rows with appremmethod "0", or saved rows visible to this user under the
                    // rule above, pass the org permission whatever their org.
                    dataPermQFilter.or(new QFilter("appremmethod", "=", "0"));
                    dataPermQFilter.or(saveStatus);
                } else {
                    // When authorg sits inside a nested filter, the extra conditions are OR-ed
                    // onto that nest, so the rule's other conditions still apply.
                    List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
                    // Only nests whose own property is authorg are widened. Other nested
                    // conditions are left untouched.
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("appremmethod", "=", "0"));
                                filter.or(saveStatus);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 固定头像和姓名列
     *
     * @param args
     */
    @ExcludeGeneratedReport
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The key "fixed" is changed with replace, so a column map that has no "fixed" entry stays
        // unchanged.
        super.beforeCreateListColumns(args);
        BillList billList = getControl("billlistap");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> fixListCol = new ArrayList<>(16);
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String) map.get("listFieldKey");
            if (fieldKey.equals("headsculpture") || fieldKey.equals("appremper.name")) {
                map.replace("fixed", true);
            }
            // Every column is copied back, fixed or not, so setListFieldsControlColumns gets the
            // full column list in its original order.
            fixListCol.add(map);
        }
        billList.setListFieldsControlColumns(fixListCol);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // These keys run without the single-row selection check. Any other key goes through
        // listSelectCountCheck first.
        if (!"refresh".equals(operateKey) && !"new".equals(operateKey) && !"close".equals(operateKey)
                && !"exportappoint".equals(operateKey) && !"attbchdl_list".equals(operateKey)
                && !"previewappointlist".equals(operateKey)) {
            // 校验是否选择一条数据
            listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }

        if ("attbchdl_list".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            // Batch attachment handling is capped at 20 selected rows. For example, selecting 21
            // rows shows the tip and cancels the operation.
            if (selectedRows.size() > 20) {
                getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "OperationColPlugin_1", "sihc-soecadm-formplugin", 20));
                args.setCancel(true);
            }
        } else if ("new".equals(operateKey)) {
            // Before a new bill is created, the certificate count for this app and list form is
            // verified. On failure, its message is shown and the operation is cancelled.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            IListView listView = (IListView) this.getView();
            SIHCCertApplicationServiceImpl sihcCertApplicationServiceImpl = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
            CertResDTO<String> certResDTO = sihcCertApplicationServiceImpl.verifyCertCount(appId, listView.getBillFormId());
            if (!certResDTO.getSuccess()) {
                this.getView().showErrorNotification(certResDTO.getMessage());
                args.setCancel(true);
            }
        }
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        // The check runs once per page package, for the current user against the soecadm_appremrec
        // form and the given permission item.
        viewPerm = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("soecadm").getId(),
                "soecadm_appremrec",
                "47150e89000000ac");
        // An empty page skips the query and leaves affairsTypeMap as it was, null on first load.
        DynamicObjectCollection pageData = e.getPageData();
        if (ObjectUtils.isNotEmpty(pageData)) {
            affairsTypeMap = new HashMap<>(pageData.size());
            // The page's ids are gathered so affairstype is fetched in one query rather than per
            // row.
            List<Long> appRemRegIdList = pageData.stream().map(
                    appRemDy -> appRemDy.getLong("id")).collect(Collectors.toList());
            DynamicObject[] appRemRegInfos = APP_REM_REG_QUERY_SERVICE.getAppRemRegInfos(appRemRegIdList,
                    "affairstype");
            // Ids missing from the query result get no entry. packageData then reads their
            // affairsType as null.
            for (DynamicObject appRemRegDy : appRemRegInfos) {
                affairsTypeMap.put(appRemRegDy.getLong("id"),
                        appRemRegDy.getString("affairstype"));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        // 业务状态
        String billStatus = rowData.getString("appremstatus");
        // 是否需要调动
        String moveStatus = rowData.getString("movestatus");
        //任免信类型
        String appRemType = rowData.getString("appremtype");
        //任免临时状态
        String validStatus = rowData.getString("validstatus");
        //事务类型
        String affairsType = affairsTypeMap.get(rowData.getLong("id"));
        // Only the operation column is changed. For other columns the formatted value is left as
        // is.
        if (event.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // 录入确认调动，仅展示待调动，非已变更、非任免临时状态为待生效的单据
            operationColItems.stream().filter(operationColItem -> "confirmtran".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(HRStringUtils.equals("A", moveStatus)
                            && !"1".equals(validStatus) && !"2".equals(validStatus) && !"0".equals(affairsType)));
            // 任免信登记状态为登录保存的数据不显示操作流程按钮
            operationColItems.stream().filter(operationColItem -> "viewflow".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(!HRStringUtils.equals(billStatus , "A")));
            // 查看任免信时判断应用权限
            operationColItems.stream().filter(operationColItem -> "openappremrec".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(!"2".equals(appRemType) && !HRStringUtils.equals(billStatus , "A") && viewPerm));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        // 操作结果提示信息中的编号转换为名称
        OperateResultNumberConvertName.processOperateInfoMessage(eventArgs.getOperationResult(),
                ids -> HRBaseServiceHelper.create("soecadm_appremreg").queryOriginalArray(
                // 按选中记录ID查询
                "id,appremper.name fullname,employee.person.number fullnumber,"
                        + "billno,hrperson.id person",
                new QFilter[]{new QFilter("id", "in", ids)}
        ));

        if ("viewflow".equalsIgnoreCase(eventArgs.getOperateKey())) {
            // 判断操作成功
            boolean success = eventArgs.getOperationResult().isSuccess();
            // After a successful viewflow, the flow confirm dialog opens for the row under focus.
            // The "flowflag" callback is attached to it.
            if (success) {
                ListSelectedRow currentSelectedRowInfo = ((IListView) getView()).getCurrentSelectedRowInfo();
                Long pk = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");
                APP_REM_REG_FORM_SERVICE.showFlowConfirm(getView(), "billList", pk, closeCallBack);
            }
        } else if ("confirmtran".equalsIgnoreCase(eventArgs.getOperateKey())) {
            boolean success = eventArgs.getOperationResult().isSuccess();
            // A failed confirmtran operation returns at once. The checks below only run after the
            // operation itself succeeded.
            if (!success) {
                return;
            }
            ListSelectedRow currentSelectedRowInfo = ((IListView) getView()).getCurrentSelectedRowInfo();
            Long pk = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            // The bill is queried again by id, so the checks use stored values rather than the
            // list row shown when the page was packaged.
            DynamicObject appRemReg = APP_REM_REG_QUERY_SERVICE.getAppRemReg(pk);
            String validStatus = appRemReg.getString("validstatus");
            // validstatus "2" blocks the transfer here as well as hiding the button in
            // packageData. This covers a row whose status changed after the list was drawn.
            if ("2".equals(validStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("仅任免状态为任免流程中/任免生效状态为待生效的单据允许%s。", "ConfirmTraPlugin_6", "sihc-soecadm-formplugin", ((FormOperate) eventArgs.getSource()).getOperateName()));
                return;
            }
            String moveStatus = appRemReg.getString("movestatus");
            if (!"A".equals(moveStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("仅待调动的单据允许%s。", "ConfirmTraPlugin_2", "sihc-soecadm-formplugin", ((FormOperate) eventArgs.getSource()).getOperateName()));
                return;
            }
            Date mainPostEffectiveDate = APP_REM_REG_QUERY_SERVICE.getAppRemRegMainPostEffectiveDate(appRemReg);
            Date currDate = new Date();
            // With no main-post effective date, the date check is skipped and only the full-time
            // removal check applies.
            if (null != mainPostEffectiveDate) {
                // 仅主任职尚未生效时可确认调动，按日比较
                try {
                    // Formatting to yyyy-MM-dd and parsing back drops the time, so the comparison
                    // is by whole days. For example, effective today and now 15:00 become equal
                    // dates, before is false, and the error is shown.
                    mainPostEffectiveDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(mainPostEffectiveDate, "yyyy-MM-dd"));
                    currDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(currDate, "yyyy-MM-dd"));
                } catch (ParseException ex) {
                    // Any ParseException is rethrown unchecked, so it ends the operation handling
                    // with an exception rather than a notification.
                    throw new RuntimeException(ex);
                }
                // 如果当前日期不早于主任职生效日期，提示错误
                if (!currDate.before(mainPostEffectiveDate)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该人员主任职已生效，无法%s。", "OperationColPlugin_2", "sihc-soecadm-formplugin", ((FormOperate) eventArgs.getSource()).getOperateName()));
                    return;
                }
            }
            // The person's full appointment and removal history is loaded. Every full-time post of
            // the employee must have a finished removal record before the confirm page opens.
            Long appRemPerId = appRemReg.getLong("appremper.id");
            // 获取人员的任免信息
            DynamicObject[] appRemDys = APP_REM_REG_QUERY_SERVICE.getAllRecPerRemInfo(appRemPerId);
            // 校验全职任职均有免职记录
            boolean allFullTimeExemptCollFinish = AppRemAffairRepository.allFullTimeExemptCollFinish(appRemReg.getLong("employee.id"), appRemDys);
            if (!allFullTimeExemptCollFinish){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该人员存在未免职的全职任职，无法%s。", "OperationColPlugin_3", "sihc-soecadm-formplugin", ((FormOperate) eventArgs.getSource()).getOperateName()));
                return;
            }
            // The plugin itself is passed to the page, so its closedCallBack runs when the page
            // closes.
            APP_REM_REG_FORM_SERVICE.showConfirmTraPage(getView(), pk, this);
        } else {
            if ("openappremrec".equalsIgnoreCase(eventArgs.getOperateKey())) {
                // 判断操作成功
                boolean success = eventArgs.getOperationResult().isSuccess();
                if (!success) {
                    return;
                }
                // The bill id is passed as the custom parameter appremregid on the list's own show
                // parameter before the preview opens. This is the only way the id is handed over
                // here.
                ListSelectedRow currentSelectedRowInfo = ((IListView) getView()).getCurrentSelectedRowInfo();
                Long pk = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                getView().getFormShowParameter().setCustomParam("appremregid", pk);
                APP_REM_REG_FORM_SERVICE.showAppRemRecPreView(getView());
            }
        }
    }

    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The success message and refresh happen only when the closed page's action id is
        // soecadm_confirmtra and the list's show parameter holds a non-empty confirmtran value.
        // Any other close does nothing here.
        String key = closedCallBackEvent.getActionId();
        // 确认调动页面关闭后提示并刷新数据
        if ("soecadm_confirmtra".equals(key) && ObjectUtils.isNotEmpty(getView().getFormShowParameter().getCustomParam("confirmtran"))) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("确认调动成功。", "ConfirmTraPlugin_1", "sihc-soecadm-formplugin"));
            getView().invokeOperation("refresh");
        }
    }


}
