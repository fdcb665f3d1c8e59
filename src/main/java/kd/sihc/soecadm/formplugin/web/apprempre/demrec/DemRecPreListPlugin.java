/*
 * Drives a list of democratic-recommendation bills: hyperlink clicks and the "enter" operation
 * open a bill or its linked motion bill in a new tab, a wrapped data provider fills the computed
 * "motionpj" column, and a successful "btn_compl" dispatches a push-down task. Each opening path
 * requeries the bill by id first, so a row deleted since the list loaded yields an error
 * notification instead of an empty page. The page cache under CACHE_DEMRECPRE_PJNAMES is the
 * shared state between getData, which writes it for the rows being loaded, and packageData, which
 * reads it per cell. This only works because the provider's getData runs before the cells of those
 * rows are packaged.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.business.util.FieldMontageUtils;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;

/**
 * @class: DemRecPreListPlugin
 * @description: 民主推荐列表插件
 */
public class DemRecPreListPlugin extends HRCoreBaseBillList implements DemRecPreConstants {

    /**
     * Services are fetched once per class and shared by every instance of the plugin.
     */
    private static final DemRecPreQueryService DEMRECPRE_QUERY_SERVICE = ServiceFactory.getService(DemRecPreQueryService.class);
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);
    /**
     * Page-cache key holding a JSON map from bill id (as a string) to the text shown in the
     * "motionpj" column.
     */
    private static final String CACHE_DEMRECPRE_PJNAMES = "cache_demrecpre_pjnames";

    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default hyperlink handling leaves only the pages opened below; a click on
        // any field other than the two handled ones therefore does nothing.
        args.setCancel(true);
        final IListView listview = (IListView) this.getView();
        // The focused row's primary key is cast to long, and the bill is looked up again so that
        // stale rows are detected.
        final long billId = (long) listview.getFocusRowPkId();

        DynamicObject billDyn = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", billId));

        if (billDyn == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[]{}));
            return;
        }

        if ("billno".equals(args.getFieldName())) {
            openBillPage(billDyn);
        } else if ("motionbillno".equals(args.getFieldName())) {
            // The motion bill is found by the bill number stored on the recommendation bill, not
            // by id; an empty result is reported as missing data.
            DynamicObject billByBillNo = MOTIONPRE_QUERY_SERVICE.queryMotionBillByBillNo(billDyn.getString("motionbillno"));
            if (HRObjectUtils.isEmpty(billByBillNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[]{}));
                return;
            }
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("soecadm_motionpre_view");
            // The tab id joins the list page id, a fixed name and the motion pk, so reopening the
            // same motion reuses one id; for example, page "P1" and pk 100 give
            // "P1soecadm_motionpre100".
            showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + billByBillNo.getPkValue());
            showParameter.setCustomParam("billId", billByBillNo.getPkValue());
            showParameter.setStatus(OperationStatus.VIEW);
            String caption = ResManager.loadKDString("动议-%s", "MotionListPlugin_3", "sihc-soecadm-formplugin", new Object[]{billDyn.getString("motionbillno")});
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only "enter" is checked here; other operations pass through unchanged.
        if ("enter".equals(key)) {
            // Enter works on exactly one row; any other selection cancels the operation with a
            // tip.
            if (args.getListSelectedData().size() != 1) {
                String tipString = String.format(ResManager.loadKDString("只能选择一条数据%s。",
                        "DemRecPreListPlugin_0", "sihc-soecadm-business"), formOperate.getOperateName().getLocaleValue());
                this.getView().showTipNotification(tipString);
                args.setCancel(true);
            } else {
                final ListSelectedRow listSelectedRow = args.getListSelectedData().get(0);
                DynamicObject billDyn = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue()));
                if (billDyn == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                // Only status "A" lets "enter" open the bill, and openBillPage then chooses edit
                // or view by permission; any other status cancels with a tip.
                if (!"A".equals(billDyn.getString("demrecstatus"))) {
                    String tipString = String.format(ResManager.loadKDString("仅待处理的单据允许%s。",
                            "MotionPreService_9", "sihc-soecadm-business"), formOperate.getOperateName().getLocaleValue());
                    this.getView().showTipNotification(tipString);
                    args.setCancel(true);
                } else {
                    // The page is opened during beforeDoOperation, and the operation itself is not
                    // cancelled on this path.
                    openBillPage(billDyn);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IPageCache pageCache = this.getPageCache();
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The default provider loads the page first; its ids are then requeried with the
                // recommendation-card entry fields to build one display string per bill.
                DynamicObjectCollection data = super.getData(start, limit);
                // Primary keys are cast to Long, so the list entity is assumed to use long ids; an
                // empty page produces an empty "in" filter.
                List<Long> idCollect = data.stream().map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", idCollect);
                String selectProperties = "id,motionmethod,soecadm_recrescard.rcadrecategory,soecadm_recrescard.radminorg"
                        + ",soecadm_recrescard.rmotiontypemode,soecadm_recrescard.rstposition,soecadm_recrescard.rposition,soecadm_recrescard.rjob";
                DynamicObject[] dynamicObjects = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectsWithPropertiesByFilters(selectProperties, qFilter.toArray());
                Map<String, String> dealMotionPersonMap = new HashMap<>(16);
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    String motionMethod = dynamicObject.getString("motionmethod");
                    DynamicObjectCollection mCollection = dynamicObject.getDynamicObjectCollection("soecadm_recrescard");
                    // Motion method "0" shows only the category name of the first card row; a bill
                    // without card rows gets no map entry, so its cell is formatted as null.
                    if ("0".equals(motionMethod)) {
                        if (!CollectionUtils.isEmpty(mCollection)) {
                            DynamicObject cObject = mCollection.get(0);
                            dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")), cObject.getString("rcadrecategory.name"));
                        }
                    } else {
                        // 其他动议方式拼接行政组织及岗位名称
                        String adminOrgNamesAndPJNames = FieldMontageUtils.getAdminOrgNamesAndPJNames(mCollection, "r");
                        dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")), adminOrgNamesAndPJNames);
                    }
                });
                // The map is rewritten on every page load and covers only the rows just fetched;
                // ids are stored as strings because the JSON round trip turns map keys into
                // strings.
                pageCache.put(CACHE_DEMRECPRE_PJNAMES, SerializationUtils.toJsonString(dealMotionPersonMap));
                return data;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) dataEvent.getSource();
        String key = columnDesc.getKey();
        if (HRStringUtils.equals(key, "motionpj")) {
            String motionPjNames = this.getPageCache().get(CACHE_DEMRECPRE_PJNAMES);
            if (!HRStringUtils.isEmpty(motionPjNames)) {
                // The raw Map is read back from JSON with string keys, matching what getData
                // stored.
                Map<String, String> dealMotionPersonMap = SerializationUtils.fromJsonString(motionPjNames, Map.class);
                if (dealMotionPersonMap != null) {
                    // The row id is converted to a string before lookup; for example, id 42 is
                    // looked up under "42", and a missing key sets a null format value.
                    dataEvent.setFormatValue(dealMotionPersonMap.get(String.valueOf(dataEvent.getRowData().getLong("id"))));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // This runs only when "btn_compl" reports at least one successful pk; failed rows are not
        // pushed down.
        if ("btn_compl".equals(args.getOperateKey()) && Objects.nonNull(result) && CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
            List<Object> successPkIds = result.getSuccessPkIds();
            // Successful bill ids are dispatched under the democratic-recommendation mapping code,
            // with no extra parameter, and the list is refreshed so changed statuses appear.
            MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.APP_DEM_APPREM_MAP.getCode(), successPkIds, null);
            this.getView().invokeOperation("refresh");
        }
    }

    private void openBillPage(DynamicObject billDyn) {
        final BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The tab id is built per bill id, so opening the same bill twice targets the same page
        // id.
        showParameter.setPageId(this.getView().getPageId() + "soecadm_demrecpre" + billDyn.getLong("id"));
        showParameter.setPkId(billDyn.getLong("id"));
        showParameter.setFormId("soecadm_demrecpre");
        String caption = ResManager.loadKDString("民主推荐-%s", "DemRecPreListPlugin_0=", "sihc-soecadm-formplugin", new Object[]{billDyn.getString("billno")});
        showParameter.setCaption(caption);

        String preStatus = billDyn.getString("demrecstatus");
        // A non-"A" status always opens read-only; status "A" opens editable only when the current
        // user holds the given permission item on "soecadm_demrecpre" within the "soecadm" app.
        if ("A".equals(preStatus)) {
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_demrecpre", "4715a0df000000ac");
            showParameter.setStatus(OperationStatus.EDIT);
            if (!modifyPerm) {
                showParameter.setStatus(OperationStatus.VIEW);
            } else {
                showParameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(showParameter);
    }
}
