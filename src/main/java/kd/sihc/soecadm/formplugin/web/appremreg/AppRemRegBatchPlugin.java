/*
 * Adds information to a list of appointment and removal registrations and opens batch bills from
 * it. Before a page is packaged, beforePackageData loads that page's rows and the batch bills they
 * point to, and stores two lookups in fields. packageData reads those fields for each cell to mark
 * batch numbers whose batch bill is in status "B". The batch button is hidden by a parameter, a
 * successful "batchapprem" operation opens a new batch form, and clicking a batch number opens
 * that batch bill after a permission check.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.BatchAppRemQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 任免登记单列表
 *
 */
public class AppRemRegBatchPlugin extends HRCoreBaseBillList {

    /**
     * Shared service that reloads the page's rows by id and, on a link click, fetches the details
     * of one registration.
     */
    private static final AppRemRegQueryService QUERY_SERVICE =
        ServiceFactory.getService(AppRemRegQueryService.class);

    private static final BatchAppRemQueryService BATCHAPPREM_QUERY_SERVICE =
        ServiceFactory.getService(BatchAppRemQueryService.class);

    /**
     * Maps row id to batch number, only for rows whose batch number is not empty; it is rebuilt
     * for each page before packaging.
     */
    private Map<Long, String> batchappremnoMap;
    /**
     * Batch numbers of batch bills in status "B"; packageData tests membership here.
     */
    private List<String> partSucessBillNo;

    /**
     * Runs before the page's cells are packaged, so both fields are ready for every packageData
     * call on that page. Example: rows 1 and 2 with batch numbers P1 and empty give the map {1:
     * P1}; if bill P1 has status B, the list becomes [P1].
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // 列表数据
        DynamicObjectCollection pageData = event.getPageData();
        // Only the current page's ids are used, so both queries below are bounded by the page
        // size.
        List<Long> appRemRegIds = pageData.stream().map(data -> data.getLong("id"))
            .collect(Collectors.toList());

        // The batch numbers are read from these loaded objects, not from the page data.
        DynamicObject[] appRemRegs = QUERY_SERVICE.queryAppRemRegByIds(appRemRegIds);

        // 查询批量任免编号
        batchappremnoMap = Arrays.stream(appRemRegs)
            .filter(appRemReg -> HRStringUtils.isNotEmpty(appRemReg.getString("batchappremno")))
            .collect(Collectors.toMap(appRemReg -> appRemReg.getLong("id"),
                appRemReg -> appRemReg.getString("batchappremno")));
        // 根据批量任免编号 查询批量任免
        DynamicObject[] batchs = BATCHAPPREM_QUERY_SERVICE.queryByBillNo(batchappremnoMap.values());
        // 状态B的批量任免编号
        partSucessBillNo = Arrays.stream(batchs).filter(
            (batch) -> HRStringUtils.equals("B", batch.getString("status")))
            .map(batch -> batch.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Called once per cell. Example: row 1 maps to P1 and P1 is in the status-B list, so the shown
     * value "P1" becomes "（部分成功）P1"; every other column and row keeps its text.
     */
    @Override
    public void packageData(PackageDataEvent event) {

        // 批量任免编号列
        AbstractColumnDesc source = (AbstractColumnDesc)event.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = event.getRowData();
        Long rowPkId = rowData.getLong("id");

        // Rows without a batch number are absent from the map, so they are skipped before the list
        // lookup.
        if (HRStringUtils.equals(fieldKey, "batchappremno") && batchappremnoMap.containsKey(rowPkId)) {
            if (partSucessBillNo.contains(batchappremnoMap.get(rowPkId))) {
                // 批量任免登记编号前添加“（部分成功）”
                String formatValue = (String)event.getFormatValue();
                // The prefix comes from a resource key, so the shown text follows the user's
                // language.
                String prefix = ResManager.loadKDString("（部分成功）", "AppRemRegBatchPlugin_1", "sihc-soebs-formplugin", new Object[0]);
                event.setFormatValue(prefix + formatValue);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据参数 修改按钮是否可见
        OutParamConfigService outParamConfigService = new OutParamConfigService();
        // The parameter is read on each bind; only the value "1" hides the button.
        String motionmanage = (String)outParamConfigService.getConfigParamValByType("motionmanage");
        if (HRStringUtils.equals("1", motionmanage)) {
            getView().setVisible(Boolean.FALSE, new String[] {"batchapprem"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "batchapprem")) {
            // The form opens only when the operation succeeded.
            if (args.getOperationResult().isSuccess()) {
                // 新增界面
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setFormId("soecadm_batchapprem");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setStatus(OperationStatus.ADDNEW);

                // 获取“组织”过滤属性
                ControlFilters filters = ((IListView)getView()).getControlFilters();
                // Only when exactly one org is in the list filter is its id passed to the new form
                // as SELECT_ORG_ID; with zero or several orgs the new form gets no org.
                List<Object> filter = filters.getFilter("org.id");
                if (filter.size() == 1) {
                    String id = filter.get(0).toString();
                    if (HRStringUtils.isNotEmpty(id)) {
                        formShowParameter.setCustomParam("SELECT_ORG_ID", id);
                    }
                }

                // 打开界面
                getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals(fieldName, "batchappremno")) {
            // Cancelling the default link handling leaves this method to decide what opens.
            args.setCancel(true);

            // Checks one permission item on the batch form under the soecadm app for the current
            // user; without it an error notice is shown and nothing opens.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                "soecadm_batchapprem", "497989KT4K=8");
            if (!hasPerm) {
                String noAuthority = ResManager.loadKDString("无“任免登记单”的“批量任免登记”权限，请联系管理员。",
                    "AppRemRegBatchPlugin_0", "sihc-soebs-formplugin", new Object[0]);
                getView().showErrorNotification(noAuthority);
                return;
            }
            IListView listView = (IListView)getView();
            // The focused row is the clicked row; its id is used to reload the registration.
            long pkId = ((Long)listView.getFocusRowPkId()).longValue();
            DynamicObject appRemRegInfo = QUERY_SERVICE.getAppRemRegInfo(pkId);

            // 批量任免编号
            String billNo = appRemRegInfo.getString("batchappremno");
            // Finds the batch bill by the registration's batch number; if none is found, nothing
            // opens.
            DynamicObject batchAppRem = BATCHAPPREM_QUERY_SERVICE.queryByBillNo(billNo);

            if (!HRObjectUtils.isEmpty(batchAppRem)) {
                long batchAppRemId = batchAppRem.getLong("id");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("soecadm_batchapprem");
                parameter.setPkId(batchAppRemId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.EDIT);
                // The page id is built from the batch bill id, the app, the form and the current
                // root page id.
                String pageId = PageUtils.getPageId(String.valueOf(batchAppRemId), "soecadm",
                    "soecadm_batchapprem", getView().getFormShowParameter().getRootPageId());
                parameter.setPageId(pageId);
                parameter.setBillStatus(BillOperationStatus.EDIT);
                getView().showForm(parameter);
            }
        }
    }
}
