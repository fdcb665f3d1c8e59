/*
 * Form plugin for a bill that edits evaluation relationships. Each row of the evalrealentry grid
 * is one person being evaluated, with inner evaluators in its employees collection and outer
 * evaluators as a comma-separated id list in evaluatorrealid_tag that points at rows of the
 * outpelentry grid. Toolbar clicks go through ITEM_CLICK_MAP to handlers that open pickers or
 * dialogs whose CloseCallBack uses the same key, and closedCallBack sends the returned data
 * through CLOSE_CALLBACK_MAP. Most callbacks copy both grids into plain maps, edit the maps,
 * rebuild display text and counts with generateEvalStr, check the 500-evaluator cap, and only then
 * write back. Operation hooks block submission when a row has no evaluator, and after submitaer
 * they pass the entity to the application service.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalPerDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalPerDomainServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.OperateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AdjustEvalRelateBillPlugin extends HRCoreBaseBillEdit {
    /**
     * These service objects are created once per class and shared by every instance of this
     * plugin.
     */
    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalHandleDomainService demEvalHandleDomainService = new DemEvalHandleDomainServiceImpl();
    private final static IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();
    private final static IDemEvalPerDomainService demEvalPerDomainService = new DemEvalPerDomainServiceImpl();
    private final static IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();
    /**
     * Field keys copied one-to-one between outer-evaluator grid rows, the maps built from them and
     * the maps returned by the outer-evaluator dialog. getOutpelentryMaps, setOutpelentryMaps and
     * all outer callbacks loop over this array, so an outer field missing from it is lost on every
     * round trip through the maps.
     */
    public static final String[] outPEntryAttr = {"evaloroutname", "evalorouttel", "evaloroutemail", "evaloroutcompany", "evaloroutadminorg",
            "evaloroutpos", "evaloroutstdpos", "evaloroutjob"};
    /**
     * Computed display fields passed to FormBizChangeUtils.setBizChanged in beforeClosed when the
     * form was opened without an openSource parameter.
     */
    private final static String[] UN_CHANGED_PROPS = new String[]{"evaluator_tag", "allevalnum"};
    /**
     * The permission service comes from ServiceFactory and is used only to build the
     * data-permission filters for the person picker.
     */
    private final static HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    /**
     * Maps toolbar item keys to handlers. The key is passed to the handler and reused as the
     * CloseCallBack action id, which is how closedCallBack finds the matching back handler in
     * CLOSE_CALLBACK_MAP.
     */
    private final Map<String, Consumer<String>> ITEM_CLICK_MAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * deletedemevalper has no entry here because its answer comes back through confirmCallBack,
     * not through a closed dialog.
     */
    private final Map<String, Consumer<Object>> CLOSE_CALLBACK_MAP = Maps.newHashMapWithExpectedSize(16);

    /**
     * Registers eight click handlers and seven close handlers. The maps are instance fields
     * because the method references are bound to this instance.
     */
    public AdjustEvalRelateBillPlugin() {
        ITEM_CLICK_MAP.put("adddemevalper", (Consumer<String>) this::addDemevalperHandle);
        ITEM_CLICK_MAP.put("deletedemevalper", (Consumer<String>) this::deleteDemevalperHandle);
        ITEM_CLICK_MAP.put("setinner", (Consumer<String>) this::setInnerHandle);
        ITEM_CLICK_MAP.put("addinner", (Consumer<String>) this::addInnerHandle);
        ITEM_CLICK_MAP.put("setouter", (Consumer<String>) this::setOuterHandle);
        ITEM_CLICK_MAP.put("addouter", (Consumer<String>) this::addOuterHandle);
        ITEM_CLICK_MAP.put("deleteevalp", (Consumer<String>) this::deleteEvalpHandle);
        ITEM_CLICK_MAP.put("addevalp", (Consumer<String>) this::addEvalpHandle);

        CLOSE_CALLBACK_MAP.put("adddemevalper", (Consumer<Object>) this::backAddDemevalperHandle);
        CLOSE_CALLBACK_MAP.put("setinner", (Consumer<Object>) this::backSetInnerHandle);
        CLOSE_CALLBACK_MAP.put("addinner", (Consumer<Object>) this::backAddInnerHandle);
        CLOSE_CALLBACK_MAP.put("setouter", (Consumer<Object>) this::backSetOuterHandle);
        CLOSE_CALLBACK_MAP.put("addouter", (Consumer<Object>) this::backAddOuterHandle);
        CLOSE_CALLBACK_MAP.put("deleteevalp", (Consumer<Object>) this::backDeleteEvalpHandle);
        CLOSE_CALLBACK_MAP.put("addevalp", (Consumer<Object>) this::backaddEvalpHandle);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks from the advcontoolbarap toolbar reach itemClick and so the handler map.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds evaluator_tag and allevalnum for every row from the stored inner employees and
        // outer id lists, then writes all rows back. The shown text and counts therefore follow
        // the current evaluators rather than the stored text.
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Map<String, Object>> outpelentryMaps = getOutpelentryMaps();
        generateEvalStr(evalrealentryMaps, outpelentryMaps);
        initEvalrealentryMaps(evalrealentryMaps);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Stops if an earlier listener has already cancelled the operation.
        if (args.cancel) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("bar_initdemeval".equals(operate.getOperateKey()) || "bar_view".equals(operate.getOperateKey())) {
            // When realorcryptonym is "2", these two operations go through with none of the checks
            // below.
            if ("2".equals(this.getModel().getDataEntity(true).getString("realorcryptonym"))) {
                return;
            }
            // validHasEvalData shows its own tip naming the rows, so only the cancel is needed
            // here.
            if (!validHasEvalData()) {
                args.setCancel(true);
                return;
            }
            // 实名且设置外部加启用，外部评价者至少添加一个
            if (HRStringUtils.equals("1", this.getModel().getDataEntity(true).getString("setexternaleval"))) {
                DynamicObjectCollection outpelentry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
                if (CollectionUtils.isEmpty(outpelentry)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请添加外部评价者。",
                            "AdjustEvalRelateBillPlugin_5", "sihc-soecadm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Order matters: the parent form's perm_adjevalrel operation runs first, then the
        // empty-evaluator check, then the task status check. The first failure cancels the
        // operation and skips the later checks.
        if ("submitaer".equals(operate.getOperateKey())) {
            if (!OperateUtils.invokeParentOperate(this.getView(), "perm_adjevalrel")) {
                args.setCancel(true);
                return;
            }
            if (!validHasEvalData()) {
                args.setCancel(true);
                return;
            }
            // The task status is read through the query service by the bill id, not taken from the
            // form model; only status "2" may go on.
            DynamicObject demEval = demEvalQueryService.getDemEvalById(this.getModel().getDataEntity().getLong("id"));
            if (!"2".equals(demEval.getString("evaltaskstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅进行中的测评任务允许调整评价关系。",
                        "AdjustEvalRelateBillPlugin_9", "sihc-soecadm-business", operate.getOperateName()));
                args.setCancel(true);
                return;
            }
        }

    }

    /**
     * Returns false and shows one tip naming every row whose evaluator_tag is empty.
     * generateEvalStr leaves that text empty when a row has neither inner nor outer evaluators.
     * Newly added rows from backAddDemevalperHandle also start without it.
     */
    private boolean validHasEvalData() {
        DynamicObjectCollection evaluatorDyns = this.getEvaluatorDyns();
        // 未添加评价者，不允许提交
        List<DynamicObject> noEvalDyns = evaluatorDyns.stream()
                .filter(item -> HRStringUtils.isEmpty(item.getString("evaluator_tag")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(noEvalDyns)) {
            List<String> noEvalStrs = noEvalDyns.stream().map(item -> item.getString("appremper.name")).collect(Collectors.toList());
            // The first put for a name stores false and every later put stores true, so a name
            // ends true once it appears twice among these rows. For example, names A, B, A give
            // {A=true, B=false}.
            Map<String, Boolean> isRepeatMap = new HashMap<>(noEvalStrs.size());
            for (String noEvalStr : noEvalStrs) {
                isRepeatMap.put(noEvalStr, Objects.nonNull(isRepeatMap.get(noEvalStr)));
            }
            String noEvalResultStr = noEvalDyns.stream().map(item -> {
                String name = item.getString("appremper.name");
                String number = item.getString("appremper.person.number");
                // 重复拼接人员编号
                if (isRepeatMap.get(name) && HRStringUtils.isNotEmpty(number)) {
                    return "“" +
                            name + "(" + number +
                            ")" +
                            "”";
                } else {
                    return "“" +
                            name +
                            "”";
                }
            }).collect(Collectors.joining("，"));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请为%s添加评价者。",
                    "AdjustEvalRelateBillPlugin_4", "sihc-soecadm-formplugin"), noEvalResultStr));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // setexternaleval is recomputed from whether any outer rows remain, so the flag handed to
        // adjEvalRlt matches the outpelentry grid even when the user removed every outer
        // evaluator.
        if ("submitaer".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (CollectionUtils.isEmpty(dataEntity.getDynamicObjectCollection("outpelentry"))) {
                dataEntity.set("setexternaleval", "0");
            } else {
                dataEntity.set("setexternaleval", "1");
            }
            demEvalApplicationService.adjEvalRlt(dataEntity, this.getView());
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (ITEM_CLICK_MAP.containsKey(key)) {
            // Every handler except adddemevalper acts on selected grid rows, so an empty selection
            // stops here with a tip.
            if (!HRStringUtils.equals("adddemevalper", key) && 0 == this.getEvalSelected().length) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "AdjustEvalRelateBillPlugin_0", "sihc-soecadm-formplugin"));
                return;
            }
            // The handler receives its own key so it can attach it to the CloseCallBack or confirm
            // listener it creates.
            ITEM_CLICK_MAP.get(key).accept(key);
        }
    }

    @SuppressWarnings("unchecked")
    private void addDemevalperHandle(String key) {
        // Multi-select person list; its form id is replaced below while the filter built here
        // stays attached.
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm("soecadm_demevalperf7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // 测评人员id
        List list = this.getEvaluatorDyns().stream().map(obj -> (obj.get("demevalper"))).collect(Collectors.toList());
        // 通过测评人员id查询测评人员
        DynamicObject demEvalPer = demEvalPerDomainService.selectDemEvalPerById((Long) list.get(0));
        // 是否为重点人员
        String isAcrPersonnel = demEvalPer.getString("isacrpersonnel");
        // 重点人员过滤
        QFilter qFilter;
        // The key-person filter follows the first existing row. Flag "1" offers only persons
        // flagged "1". Any other value offers persons whose flag is null, empty or equal to that
        // value.
        QFilter isAcrFilter;
        if ("1".equals(isAcrPersonnel)) {
            isAcrFilter = new QFilter("isacrpersonnel", "=", isAcrPersonnel);
        } else {
            List<String> isAcrPerList = new ArrayList<>();
            isAcrPerList.add(null);
            isAcrPerList.add("");
            isAcrPerList.add(isAcrPersonnel);
            isAcrFilter = new QFilter("isacrpersonnel", "in", isAcrPerList);
        }
        // Offers persons with activitystatus "0" that are not already on the grid and that belong
        // to the same org as the bill, combined with the key-person filter.
        qFilter = new QFilter("activitystatus", "=", "0").and("id", "not in", list).and(isAcrFilter).and(new QFilter("org.id", "=", dataEntity.getLong("org.id")));
        //根据按钮权限标识查询用户的行政组织
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_demevalper", "authorg", "authentry.authorg");
        // The or-clause widens the admin-org permission filter to also accept persons whose
        // perpositionentity.adminorg is 0.
        if (authOrgFilter != null) {
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        filterParameter.getQFilters().add(qFilter);
        // The list opens as soebs_listf7maxselectn but keeps the filter and callback set on this
        // parameter.
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        // The key routes the picked rows to backAddDemevalperHandle.
        f7ShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(f7ShowParameter);
    }

    /**
     * Removes whole evaluated-person rows. The request is refused if every row is selected and is
     * checked by deleteDemevalperVerify. Without an openSource parameter the rows go at once; with
     * one, the user must confirm first.
     */
    private void deleteDemevalperHandle(String key) {
        // 删除测评人员，删除的是evalrealentry分录
        int[] selectRows = this.getEvalSelected();
        DynamicObjectCollection existsDemevalperList = getEvaluatorDyns();
        // At least one row must stay, so selecting 3 of 3 rows is refused.
        if (selectRows.length == existsDemevalperList.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。",
                    "AdjustEvalRelateBillPlugin_1", "sihc-soecadm-formplugin"));
            return;
        }
        if (deleteDemevalperVerify(selectRows, existsDemevalperList)) {
            // openSource decides whether a confirm prompt is shown before deleting.
            String openType = (String) getView().getFormShowParameter().getCustomParam("openSource");
            if (HRStringUtils.isEmpty(openType)) {
                this.getView().getModel().deleteEntryRows("evalrealentry", this.getEvalSelected());
            } else {
                // The listener id is deletedemevalper, which confirmCallBack matches to delete the
                // selected rows.
                this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，且不可恢复，是否确定？", "AdjustEvalRelateBillPlugin_3", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(key, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Handles two ids: deletedemevalper deletes the rows selected when the answer arrives, and
        // changeSetExternalEval clears all outer evaluators. Any other answer or id does nothing
        // here.
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // 回调标识，可用于区分不同的弹窗
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(result) && "deletedemevalper".equals(callBackId)) {
            this.getView().getModel().deleteEntryRows("evalrealentry", this.getEvalSelected());
        } else if (MessageBoxResult.Yes.equals(result) && "changeSetExternalEval".equals(callBackId)) {
                this.deleteAllOutEval();
        }

    }

    /**
     * Builds one request map per selected row describing the person to remove and their current
     * inner and outer evaluators, then asks the domain service whether deletion is allowed. With
     * no task, or a task without content entries, no check is made and true is returned.
     */
    private boolean deleteDemevalperVerify(int[] selectRows, DynamicObjectCollection existsDemevalperList) {

        DynamicObject evalTask = this.getModel().getDataEntity(true).getDynamicObject("evaltask");

        if (Objects.isNull(evalTask)) {
            return true;
        }
        DynamicObjectCollection evalcontent = evalTask.getDynamicObjectCollection("contententryentity");
        if (CollectionUtils.isEmpty(evalcontent)) {
            return true;
        }

        // 对重名的编号人员编号
        Map<String, Boolean> nameDuplicate = new HashMap<>(existsDemevalperList.size());
        // Uses the same rule as isRepeatMap, but over all rows rather than only selected ones: a
        // name becomes true once seen twice.
        for (DynamicObject demevalper : existsDemevalperList) {
            String name = demevalper.getString("appremper.name");
            if (Objects.isNull(nameDuplicate.get(name))) {
                nameDuplicate.put(name, false);
            } else {
                nameDuplicate.put(name, true);
            }
        }

        // One map per selected row, in selection order.
        List<Map<String, Object>> delDemevalPerVerifyMaps = new ArrayList<>(selectRows.length);
        // 外部评价者id与姓名映射
        Map<String, String> outEvalIdNameMap = this.getOutPelEntryDyns()
                .stream()
                .collect(Collectors.toMap(map -> map.getString("id"),
                        map -> map.getString("evaloroutname")));
        for (int row : selectRows) {
            Map<String, Object> demevalPerMap = new HashMap<>(16);
            DynamicObject demevalPer = existsDemevalperList.get(row);
            DynamicObject appremper = demevalPer.getDynamicObject("appremper");

            // The same deleteType value is sent for every row of this request.
            demevalPerMap.put("deleteType", "2");
            // When appremper type is "0", the row's depempid is sent with businessType "1".
            // Otherwise appremper's own id is sent with businessType "2".
            demevalPerMap.put("businessId", HRStringUtils.equals("0", appremper.getString("type")) ?
                    demevalPer.getLong("depempid") :
                    appremper.getLong("id"));
            demevalPerMap.put("businessType", HRStringUtils.equals("0", appremper.getString("type")) ? "1" : "2");
            // The person number is appended only for names marked as repeated, for example
            // “A(002)”.
            demevalPerMap.put("businessName", nameDuplicate.get(appremper.getString("name")) ?
                    appremper.getString("name") + "(" + appremper.getString("person.number") + ")" :
                    appremper.getString("name"));
            demevalPerMap.put("evalTaskId", evalTask.getLong("id"));
            // Only the first content entry of the task is sent.
            demevalPerMap.put("evalContentId", ((DynamicObject) evalcontent.get(0)).getLong("id"));

            // The repeat check spans inner evaluators of all rows plus outer evaluator names, so
            // an inner name equal to an outer name also gets its employee number. Full-width
            // parentheses are used here, unlike the half-width ones in businessName.
            Map<String, Boolean> duplicateName = this.getDuplicateName();
            if (CollectionUtils.isNotEmpty(demevalPer.getDynamicObjectCollection("employees"))) {
                List<Map<String, Object>> innerEvaluatorInfoList = new ArrayList<>(16);
                for (DynamicObject employee : demevalPer.getDynamicObjectCollection("employees")) {
                    String innerName = employee.getString("fbasedataid.person.name");
                    innerEvaluatorInfoList.add(MapInitHelper.ofMap("id", employee.getString("fbasedataid.id"), "name",
                            duplicateName.get(innerName) ?
                                    innerName +
                                            "（" + employee.getString("fbasedataid.empnumber") +
                                            "）" :
                                    innerName));
                }
                demevalPerMap.put("innerEvaluatorInfoList", innerEvaluatorInfoList);
            }

            // Each id in the comma list is paired with its outer row name. An id with no matching
            // outer row gets a null name.
            if (HRStringUtils.isNotEmpty(demevalPer.getString("evaluatorrealid_tag"))) {
                List<Map<String, Object>> outerEvaluatorInfoList = new ArrayList<>(16);
                for (String outer : demevalPer.getString("evaluatorrealid_tag").split(",")) {
                    outerEvaluatorInfoList.add(MapInitHelper.ofMap("id", outer, "name", outEvalIdNameMap.get(outer)));
                }
                demevalPerMap.put("outerEvaluatorInfoList", outerEvaluatorInfoList);
            }

            delDemevalPerVerifyMaps.add(demevalPerMap);
        }

        ResponseDTO<Long> responseDTO = demEvalHandleDomainService.delDemevalPerPerVerify(delDemevalPerVerifyMaps);
        if (!responseDTO.getSuccess()) {
            // A message with more than one CRLF-separated line is shown in a message box; a single
            // line is shown as a tip.
            if (responseDTO.getMessage().split("\r\n").length > 1) {
                this.getView().showMessage(ResManager.loadKDString("删除失败", "EvalRelateSetOutPlugin_2", "sihc-soecadm-formplugin"), responseDTO.getMessage(), MessageTypes.Default);
            } else {
                this.getView().showTipNotification(responseDTO.getMessage());
            }
        }
        // The caller deletes rows only when this is true.
        return responseDTO.getSuccess();
    }

    /**
     * Opens the employee picker to replace the inner evaluators of all selected rows. With exactly
     * one row selected, that row's evaluators are preselected; with several rows, none are.
     */
    private void setInnerHandle(String key) {
        int[] selectRows = this.getEvalSelected();
        ListShowParameter showListForm = getInnerEvaluatorF7Com();
        showListForm.setCloseCallBack(new CloseCallBack(this, key));
        if (1 == selectRows.length) {
            // 仅选中一行时回显已选评价者
            DynamicObjectCollection collection = this.getEvaluatorDyns().get(selectRows[0]).getDynamicObjectCollection("employees");
            if (!collection.isEmpty()) {
                List<Long> employes = new ArrayList<>(collection.size());
                collection.forEach(entity -> employes.add(entity.getLong("fbasedataid.id")));
                showListForm.setSelectedRows(employes.toArray());
            }
        }
        this.getView().showForm(showListForm);
    }

    /**
     * Opens the same picker for adding. With one row selected, its current evaluators are filtered
     * out of the list. With several rows nothing is filtered, and backAddInnerHandle skips ids a
     * row already has.
     */
    private void addInnerHandle(String key) {
        int[] selectRows = this.getEvalSelected();
        ListShowParameter showListForm = getInnerEvaluatorF7Com();
        showListForm.setCloseCallBack(new CloseCallBack(this, key));
        if (1 == selectRows.length) {
            // 仅选中一行时过滤已选评价者
            DynamicObjectCollection collection = this.getEvaluatorDyns().get(selectRows[0]).getDynamicObjectCollection("employees");
            if (!collection.isEmpty()) {
                List<Long> employes = new ArrayList<>(collection.size());
                collection.forEach(entity -> employes.add(entity.getLong("fbasedataid.id")));
                showListForm.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", employes));
            }
        }
        this.getView().showForm(showListForm);
    }

    /**
     * Opens soecadm_setextereval as a modal with opType setouter. The outer id list is passed only
     * when exactly one row is selected.
     */
    private void setOuterHandle(String key) {
        int[] selectRows = this.getEvalSelected();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_setextereval");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        if (1 == selectRows.length) {
            formShowParameter.setCustomParam("outerIds", this.getEvaluatorDyns().get(selectRows[0]).getString("evaluatorrealid_tag"));
        }
        formShowParameter.setCustomParam("opType", key);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Same dialog for adding outer evaluators. No current ids are passed because
     * backAddOuterHandle keeps each row's existing ones.
     */
    private void addOuterHandle(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_setextereval");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("添加外部评价者",
                "AdjustEvalRelateBillPlugin_6", "sihc-soecadm-formplugin"));
        formShowParameter.setCustomParam("opType", key);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the batch delete dialog with no custom parameters. Its return is read in
     * backDeleteEvalpHandle as a map from row index to "inner" and "outer" id lists.
     */
    private void deleteEvalpHandle(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_deleteevalbatch");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Combined dialog for setting inner and outer evaluators. With one row selected, it receives
     * that row's outer id string and inner employee ids.
     */
    private void addEvalpHandle(String key) {
        int[] selectRows = this.getEvalSelected();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_setextereval");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        if (1 == selectRows.length) {
            DynamicObject evalrealentrySelect = this.getEvaluatorDyns().get(selectRows[0]);
            formShowParameter.setCustomParam("outerIds", evalrealentrySelect.getString("evaluatorrealid_tag"));
            List<Long> evaluatorList = evalrealentrySelect.getDynamicObjectCollection("employees").stream()
                    .map(mulPer -> mulPer.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            formShowParameter.setCustomParam("innerIds", evaluatorList);
        }
        formShowParameter.setCaption(ResManager.loadKDString("设置评价者",
                "AdjustEvalRelateBillPlugin_6", "sihc-soecadm-formplugin"));
        formShowParameter.setCustomParam("opType", key);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Action ids not in the map, including those of the parent class, are ignored here. Each back
     * handler returns early on null or empty data, which covers a dialog closed without a result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALLBACK_MAP.containsKey(actionId)) {
            CLOSE_CALLBACK_MAP.get(actionId).accept(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Appends the picked persons as new rows after the existing ones. Rows are capped at 200 in
     * total: 190 existing plus 15 picked is refused as a whole and nothing is added.
     */
    private void backAddDemevalperHandle(Object returnData) {
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
        if (CollectionUtils.isEmpty(returnDataList)) {
            return;
        }
        DynamicObjectCollection evaluatorDyns = this.getEvaluatorDyns();
        int maxRowCount = 200;
        if (evaluatorDyns.size() + returnDataList.size() > maxRowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。",
                    "ConvoPersonComPlugin_0", "sihc-soecadm-formplugin", 200));
            return;
        }
        // 构建新的批量添加行数据并刷新
        List<Long> demevalperIdList = returnDataList.stream().map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // Full person records are loaded for the picked ids. Each one fills one new row.
        List<DynamicObject> demEvalDyns = demEvalPerQueryService.getDemEvalPerByIdList(demevalperIdList);
        // index starts at the old row count, the position where the first new row is expected;
        // each step fills the next row.
        AtomicInteger index = new AtomicInteger(evaluatorDyns.size());
        this.getView().getModel().batchCreateNewEntryRow("evalrealentry", demEvalDyns.size());
        demEvalDyns.forEach(demevalper -> {
            this.getView().getModel().setValue("demevalper", demevalper.get("id"), index.get());
            this.getView().getModel().setValue("appremper", demevalper.get("appremper"), index.get());
            this.getView().getModel().setValue("apositionname", demevalper.get("apositionname"), index.get());
            // depempid is looked up separately for each person from its appremper.
            Long depEmpId = demEvalPerQueryService.getDepEmpIdByAppRemPer(demevalper.getDynamicObject("appremper"));
            this.getView().getModel().setValue("depempid", depEmpId, index.get());
            index.getAndIncrement();
        });
    }

    /**
     * Replaces the inner evaluators of all selected rows with the picked employees, rebuilds text
     * for every row using the current outer rows, and writes back only if the 500 cap holds. When
     * the cap fails, nothing reaches the model.
     */
    private void backSetInnerHandle(Object returnData) {
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
        if (CollectionUtils.isEmpty(returnDataList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Long> pendEmployeeIdList = returnDataList.stream().map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                .collect(Collectors.toList());
        setInnerDataHandle(pendEmployeeIdList, evalrealentryMaps);

        generateEvalStr(evalrealentryMaps, getOutpelentryMaps());
        if (verifyTotalEvalNum(evalrealentryMaps)) {
            setEvalrealentryMaps(evalrealentryMaps);
        }
    }

    /**
     * Loads the picked employees once with id, person and empnumber, then gives each selected row
     * a new entry collection in pick order. An empty id list leaves the selected rows with no
     * inner evaluators.
     */
    private void setInnerDataHandle(List<Long> pendEmployeeIdList, List<Map<String, Object>> evalrealentryMaps) {
        DynamicObject[] pendEmployDyns = BusinessDataServiceHelper.load("hrpi_employee",
                "id,person,empnumber",
                new QFilter("id", "in", pendEmployeeIdList).toArray());
        Map<Long, DynamicObject> pendEmployDynMaps = Arrays.stream(pendEmployDyns)
                .collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));
        for (int row : this.getEvalSelected()) {
            Map<String, Object> evalMap = evalrealentryMaps.get(row);

            // The row's collection is cloned and cleared, so the model is untouched until
            // setEvalrealentryMaps, and the clone supplies the entry type for the new
            // DynamicObjects.
            DynamicObjectCollection evalEmployees = (DynamicObjectCollection) ((DynamicObjectCollection) evalMap.get("employees")).clone();
            // 清空原数据
            evalEmployees.clear();
            // 获取人员基本信息
            for (Long pendEmployeeId : pendEmployeeIdList) {
                DynamicObject employeeBaseDyn = new DynamicObject(evalEmployees.getDynamicObjectType());
                employeeBaseDyn.set("fbasedataid", pendEmployDynMaps.get(pendEmployeeId));
                evalEmployees.add(employeeBaseDyn);
            }
            evalMap.put("employees", evalEmployees);
        }
    }

    /**
     * Merges the picked employees into each selected row. Existing evaluators are kept first, and
     * only ids the row lacks are appended: a row with 1,2 and picked 2,3 ends with 1,2,3.
     */
    private void backAddInnerHandle(Object returnData) {
        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
        if (CollectionUtils.isEmpty(returnDataList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Long> pendEmployeeIdList = returnDataList.stream().map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                .collect(Collectors.toList());
        DynamicObject[] pendEmployDyns = BusinessDataServiceHelper.load("hrpi_employee",
                "id,person,empnumber",
                new QFilter("id", "in", pendEmployeeIdList).toArray());
        Map<Long, DynamicObject> pendEmployDynMaps = Arrays.stream(pendEmployDyns)
                .collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));
        for (int row : this.getEvalSelected()) {
            Map<String, Object> evalMap = evalrealentryMaps.get(row);

            // Cloned so the merge stays in the map until the cap check passes.
            DynamicObjectCollection evalEmployees = (DynamicObjectCollection) ((DynamicObjectCollection) evalMap.get("employees")).clone();
            // 原评价者
            List<Long> evalEmployeeIds = new ArrayList<>(16);
            if (Objects.nonNull(evalEmployees)) {
                evalEmployeeIds = evalEmployees.stream().map(evalEmployee -> evalEmployee.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
            }
            // 获取人员基本信息
            for (Long pendEmployeeId : pendEmployeeIdList) {
                if (!evalEmployeeIds.contains(pendEmployeeId) && Objects.nonNull(evalEmployees)) {
                    DynamicObject employeeBaseDyn = new DynamicObject(evalEmployees.getDynamicObjectType());

                    employeeBaseDyn.set("fbasedataid", pendEmployDynMaps.get(pendEmployeeId));
                    evalEmployees.add(employeeBaseDyn);
                }
            }
            evalMap.put("employees", evalEmployees);
        }
        // Text is rebuilt with the current outer rows because this path does not change them.
        generateEvalStr(evalrealentryMaps, getOutpelentryMaps());
        if (verifyTotalEvalNum(evalrealentryMaps)) {
            setEvalrealentryMaps(evalrealentryMaps);
        }
    }

    /**
     * Replaces the outer evaluators of the selected rows with the dialog's list. Outer rows still
     * referenced by unselected rows are kept and the rest are dropped. Returned people whose phone
     * is not among the kept rows get new rows, then every selected row points at the ids matching
     * the returned phones.
     */
    private void backSetOuterHandle(Object returnData) {
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isEmpty(returnMap)) {
            return;
        }
        List<Map<String, String>> outerList = (List<Map<String, String>>) returnMap.get("outer");
        if (CollectionUtils.isEmpty(outerList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Map<String, Object>> outpelentryMaps = getOutpelentryMaps();
        List<Map<String, Object>> newOutpelentryMaps = new ArrayList<>(outpelentryMaps.size());
        int[] selectRows = this.getEvalSelected();
        // 未被选中行的外部评价者
        StringBuilder stringBuilder = new StringBuilder();
        int evalrealentrySize = evalrealentryMaps.size();
        // The selected indexes are joined with spaces, and both sides of the test are wrapped in
        // spaces so only whole numbers match. With only row 11 selected, row 1 is therefore not
        // taken as selected.
        String selectsStr = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(" "));
        // Walks rows from last to first, appending each unselected row's id list followed by ";".
        while (evalrealentrySize > 0) {
            if (!(" " + selectsStr + " ").contains(" " + (evalrealentrySize - 1) + " ")) {
                stringBuilder.append(evalrealentryMaps.get(evalrealentrySize - 1).get("evaluatorrealid_tag")).append(";");
            }
            evalrealentrySize--;
        }
        List<String> hasPhoneList = new ArrayList<>(outpelentryMaps.size());
        String noSelectOutPStr = stringBuilder.toString();
        // An outer row is kept if its id occurs in the text built from unselected rows; its phone
        // is recorded for the reuse test below.
        for (Map<String, Object> outPItem : outpelentryMaps) {
            if (noSelectOutPStr.contains(String.valueOf(outPItem.get("id")))) {
                newOutpelentryMaps.add(outPItem);
                hasPhoneList.add((String) outPItem.get("evalorouttel"));
            }
        }
        // A returned person whose phone matches a kept row reuses that row and its id. Others get
        // a new row with a generated id.
        for (Map<String, String> returnItem : outerList) {
            // 手机号已存在则不重复添加
            if (hasPhoneList.contains(returnItem.get("evalorouttel"))) {
                continue;
            }
            Map<String, Object> newOutpelentryMap = new HashMap<>(16);
            newOutpelentryMap.put("id", String.valueOf(ID.genLongId()));
            for (String key : outPEntryAttr) {
                newOutpelentryMap.put(key, returnItem.get(key));
            }
            newOutpelentryMaps.add(newOutpelentryMap);
        }
        // Phone is the join key between the dialog's list and the outer rows: each returned
        // person's id is looked up by phone.
        Map<Object, Object> outPerPhoneOrIdMap = newOutpelentryMaps.stream().collect(Collectors.toMap(map -> map.get("evalorouttel"), map -> map.get("id")));

        // The ids, joined by commas in the dialog's order, become the whole evaluatorrealid_tag of
        // each selected row.
        String concatenatedIds = outerList.stream().map(map -> (String) outPerPhoneOrIdMap.get(map.get("evalorouttel")))
                .map(Object::toString).collect(Collectors.joining(","));
        for (int row : selectRows) {
            evalrealentryMaps.get(row).put("evaluatorrealid_tag", concatenatedIds);
        }
        // Text is built against the new outer list so every id now on a selected row resolves to a
        // name.
        generateEvalStr(evalrealentryMaps, newOutpelentryMaps);
        // The outer grid is rewritten before the rows so the ids in the rows have matching outer
        // entries.
        if (verifyTotalEvalNum(evalrealentryMaps)) {
            setOutpelentryMaps(newOutpelentryMaps);
            setEvalrealentryMaps(evalrealentryMaps);
        }
    }

    /**
     * Adds outer evaluators without removing any. Existing outer rows stay, and returned people
     * whose phone already appears in the joined phone text are reused. Each selected row keeps its
     * old ids and gets the new ones appended when absent.
     */
    private void backAddOuterHandle(Object returnData) {
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isEmpty(returnMap)) {
            return;
        }
        List<Map<String, String>> outerList = (List<Map<String, String>>) returnMap.get("outer");
        if (CollectionUtils.isEmpty(outerList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Map<String, Object>> outpelentryMaps = getOutpelentryMaps();
        int[] selectRows = this.getEvalSelected();

        // All existing phones are joined by commas for the match test below.
        String outPelTels = outpelentryMaps.stream().map(map -> (map.get("evalorouttel")))
                .map(Object::toString).collect(Collectors.joining(","));
        for (Map<String, String> returnItem : outerList) {
            // 手机号已存在则不重复添加
            if (outPelTels.contains(returnItem.get("evalorouttel"))) {
                continue;
            }
            Map<String, Object> newOutpelentryMap = new HashMap<>(16);
            newOutpelentryMap.put("id", String.valueOf(ID.genLongId()));
            for (String key : outPEntryAttr) {
                newOutpelentryMap.put(key, returnItem.get(key));
            }
            outpelentryMaps.add(newOutpelentryMap);
        }
        // Built after new people are added, so both old and new rows can be found by phone.
        Map<Object, Object> outPerPhoneOrIdMap = outpelentryMaps.stream().collect(Collectors.toMap(map -> map.get("evalorouttel"), map -> map.get("id")));

        List<String> concatenatedIds = outerList.stream().map(map -> (String) outPerPhoneOrIdMap.get(map.get("evalorouttel")))
                .map(Object::toString).collect(Collectors.toList());
        for (int row : selectRows) {
            String evaluatorrealid = (String) evalrealentryMaps.get(row).get("evaluatorrealid_tag");
            // 原有的测评人员id
            List<String> newConcatenatedIds = new ArrayList<>(16);
            // 关系存在，则在原有基础上添加数据
            if (HRStringUtils.isNotEmpty(evaluatorrealid)) {
                newConcatenatedIds.addAll(Arrays.asList(evaluatorrealid.split(",")));
            }
            // For example, a row holding "11,12" with returned ids 12 and 13 ends as "11,12,13".
            newConcatenatedIds.addAll(concatenatedIds.stream()
                    .filter(item -> HRStringUtils.isEmpty(evaluatorrealid) || !evaluatorrealid.contains(item))
                    .collect(Collectors.toList()));
            evalrealentryMaps.get(row).put("evaluatorrealid_tag", String.join(",", newConcatenatedIds));
        }
        generateEvalStr(evalrealentryMaps, outpelentryMaps);
        if (verifyTotalEvalNum(evalrealentryMaps)) {
            setOutpelentryMaps(outpelentryMaps);
            setEvalrealentryMaps(evalrealentryMaps);
        }
    }

    /**
     * Removes listed evaluators per row. The keys of the returned map are row indexes, and each
     * value holds "inner" employee ids and "outer" row ids. Unlike the set and add handlers, the
     * employees collection is not cloned before removeIf.
     */
    private void backDeleteEvalpHandle(Object returnData) {
        Map<Integer, Map<String, List<String>>> returnDataList = (Map<Integer, Map<String, List<String>>>) returnData;
        if (MapUtils.isEmpty(returnDataList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Map<String, Object>> outpelentryMaps = getOutpelentryMaps();
        returnDataList.forEach((key, value) -> {
            List<String> innerIds = value.get("inner");
            List<String> outerIds = value.get("outer");
            Map<String, Object> evalrealentryMap = evalrealentryMaps.get(key);
            DynamicObjectCollection evalEmployees = (DynamicObjectCollection) evalrealentryMap.get("employees");
            evalEmployees.removeIf(item -> innerIds.contains(item.getString("fbasedataid.id")));

            // The outer id list is split, filtered and joined again; removing every id leaves an
            // empty string.
            String evaluatorrealid = (String) evalrealentryMap.get("evaluatorrealid_tag");
            List<String> evaluatorrealidList = HRStringUtils.isEmpty(evaluatorrealid) ? new ArrayList<>(16)
                    : new ArrayList<>(Arrays.asList(evaluatorrealid.split(",")));
            evaluatorrealidList.removeIf(outerIds::contains);
            evalrealentryMap.put("evaluatorrealid_tag", String.join(",", evaluatorrealidList));
        });
        // 移除未被使用的外部评价者
        String hasAssignEvalStr = evalrealentryMaps.stream().map(map -> (String) (map.get("evaluatorrealid_tag")))
                .filter(Objects::nonNull).collect(Collectors.joining(","));
        // An outer row survives if its id occurs anywhere in the joined id lists of all rows.
        outpelentryMaps.removeIf(item -> !hasAssignEvalStr.contains((String) item.get("id")));

        // verifyTotalEvalNum is not called because removals cannot raise the total.
        generateEvalStr(evalrealentryMaps, outpelentryMaps);
        setOutpelentryMaps(outpelentryMaps);
        setEvalrealentryMaps(evalrealentryMaps);
    }

    /**
     * Sets both kinds on the selected rows in one step. Inner evaluators are replaced through
     * setInnerDataHandle, then outer ones are handled as in backSetOuterHandle. It returns early
     * only when both lists are empty.
     */
    private void backaddEvalpHandle(Object returnData) {
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isEmpty(returnMap)) {
            return;
        }
        List<Map<String, String>> outerList = (List<Map<String, String>>) returnMap.get("outer");
        List<Long> innerList = (List<Long>) returnMap.get("inner");
        if (CollectionUtils.isEmpty(outerList) && CollectionUtils.isEmpty(innerList)) {
            return;
        }
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        List<Map<String, Object>> outpelentryMaps = getOutpelentryMaps();
        List<Map<String, Object>> newOutpelentryMaps = new ArrayList<>(outpelentryMaps.size());
        int[] selectRows = this.getEvalSelected();

        // The inner change goes into the maps first, so the cap check below counts both the new
        // inner and the new outer evaluators.
        setInnerDataHandle(innerList, evalrealentryMaps);
        // 未被选中行的外部评价者
        StringBuilder stringBuilder = new StringBuilder();
        int evalrealentrySize = evalrealentryMaps.size();
        // Same whole-number selection test as in backSetOuterHandle.
        String selectsStr = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(" "));
        while (evalrealentrySize > 0) {
            if (!(" " + selectsStr + " ").contains(" " + (evalrealentrySize - 1) + " ")) {
                stringBuilder.append(evalrealentryMaps.get(evalrealentrySize - 1).get("evaluatorrealid_tag")).append(";");
            }
            evalrealentrySize--;
        }
        List<String> hasPhoneList = new ArrayList<>(outpelentryMaps.size());
        String noSelectOutPStr = stringBuilder.toString();
        for (Map<String, Object> outPItem : outpelentryMaps) {
            if (noSelectOutPStr.contains(String.valueOf(outPItem.get("id")))) {
                newOutpelentryMaps.add(outPItem);
                hasPhoneList.add((String) outPItem.get("evalorouttel"));
            }
        }
        for (Map<String, String> returnItem : outerList) {
            // 手机号已存在则不重复添加
            if (hasPhoneList.contains(returnItem.get("evalorouttel"))) {
                continue;
            }
            Map<String, Object> newOutpelentryMap = new HashMap<>(16);
            newOutpelentryMap.put("id", String.valueOf(ID.genLongId()));
            for (String key : outPEntryAttr) {
                newOutpelentryMap.put(key, returnItem.get(key));
            }
            newOutpelentryMaps.add(newOutpelentryMap);
        }
        Map<Object, Object> outPerPhoneOrIdMap = newOutpelentryMaps.stream().collect(Collectors.toMap(map -> map.get("evalorouttel"), map -> map.get("id")));

        // Selected rows get exactly the returned outer people, replacing their old ids.
        String concatenatedIds = outerList.stream().map(map -> (String) outPerPhoneOrIdMap.get(map.get("evalorouttel")))
                .map(Object::toString).collect(Collectors.joining(","));
        for (int row : selectRows) {
            evalrealentryMaps.get(row).put("evaluatorrealid_tag", concatenatedIds);
        }
        generateEvalStr(evalrealentryMaps, newOutpelentryMaps);
        if (verifyTotalEvalNum(evalrealentryMaps)) {
            setOutpelentryMaps(newOutpelentryMaps);
            setEvalrealentryMaps(evalrealentryMaps);
        }
    }

    /**
     * Clears the outer grid and every row's outer id list, rebuilds text for all rows, and writes
     * all rows back. It is reached from confirmCallBack with id changeSetExternalEval.
     */
    private void deleteAllOutEval() {
        this.getModel().deleteEntryData("outpelentry");
        List<Map<String, Object>> evalrealentryMaps = getEvalrealentryMaps();
        // 将实际评价关系中的外部评价者全部清空
        for (Map<String, Object> evalrealentryMap : evalrealentryMaps) {
            evalrealentryMap.put("evaluatorrealid_tag", null);
        }
        // 重新生成评价者显示文本
        generateEvalStr(evalrealentryMaps, getOutpelentryMaps());
        // All rows are written, not just the selected ones, because every row lost its outer
        // evaluators.
        initEvalrealentryMaps(evalrealentryMaps);
    }


    /**
     * Employee picker limited to businessstatus "1" records of the current version. The list form
     * id is switched to the tree list form, and the name and number keys drive its search.
     */
    private ListShowParameter getInnerEvaluatorF7Com() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        showListForm.setShowApproved(false);
        showListForm.setFormId("hrpi_employeetreelistf7");
        showListForm.setShowUsed(true);
        // 查询条件（姓名、编码）
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter));
        return showListForm;
    }

    /**
     * Rebuilds evaluator_tag and allevalnum in each map. Inner names come first in collection
     * order, then outer names in id-list order, joined with the full-width semicolon. Every outer
     * id must exist in outpelentryMaps, which is why callers pass the outer list they are about to
     * write.
     */
    private void generateEvalStr(List<Map<String, Object>> evalrealentryMaps, List<Map<String, Object>> outpelentryMaps) {
        Map<Object, Map<String, Object>> outpIdMap = outpelentryMaps.stream()
                .collect(Collectors.toMap(map -> map.get("id"), map -> map));
        for (Map<String, Object> evalMap : evalrealentryMaps) {
            DynamicObjectCollection innerEmployees = (DynamicObjectCollection) evalMap.get("employees");
            String outerevaluator = (String) evalMap.get("evaluatorrealid_tag");
            String[] outerevalIds = HRStringUtils.isEmpty(outerevaluator) ? new String[0] : outerevaluator.split(",");
            // allevalnum is the inner count plus the outer id count: 2 inner and "5,6" give 4.
            int allEvalNum = (Objects.nonNull(innerEmployees) ? innerEmployees.size() : 0) + outerevalIds.length;
            List<String> innerPList = new ArrayList<>(16);
            if (Objects.nonNull(innerEmployees)) {
                Map<String, Integer> innerPNameMap = new HashMap<>(innerEmployees.size());
                for (int index = 0, len = innerEmployees.size(); index < len; index++) {
                    DynamicObject employee = (DynamicObject) innerEmployees.get(index);
                    String name = employee.getDynamicObject("fbasedataid").getString("person.name");
                    String empnumber = employee.getDynamicObject("fbasedataid").getString("empnumber");
                    // When an inner name repeats, both the earlier and the later entry get their
                    // employee number, so A, B, A become A(001)；B；A(002). The map keeps the first
                    // index, so a third A also relabels that first entry again.
                    if (innerPNameMap.containsKey(name)) {
                        innerPList.add(name + "(" + empnumber + ")");
                        int sameItemIndex = innerPNameMap.get(name);
                        innerPList.set(sameItemIndex, name + "(" +
                                ((DynamicObject) innerEmployees.get(sameItemIndex)).getDynamicObject("fbasedataid").getString("empnumber")
                                + ")");
                    } else {
                        innerPList.add(name);
                        innerPNameMap.put(name, index);
                    }
                }
            }
            if (HRStringUtils.isNotEmpty(outerevaluator)) {
                for (String outerevalId : outerevalIds) {
                    innerPList.add(outpIdMap.get(outerevalId).get("evaloroutname").toString());
                }
            }
            // Both fields change only in the map; they reach the row only through
            // initEvalrealentryMaps or setEvalrealentryMaps.
            evalMap.put("allevalnum", allEvalNum);
            evalMap.put("evaluator_tag", String.join("；", innerPList));
        }
    }

    /**
     * Counts distinct inner employee ids and distinct outer ids across all rows, not only selected
     * ones, so an evaluator used by several rows counts once. Rows with inner {1,2} and {2,3} plus
     * outer "9" total 4. Over 500 shows a tip and returns false, and callers then skip the
     * write-back.
     */
    private boolean verifyTotalEvalNum(List<Map<String, Object>> evalrealentryMaps) {
        Set<String> innerEvalIds = new HashSet<>(16);
        Set<String> outerEvalIds = new HashSet<>(16);
        for (Map<String, Object> evalrealentryMap : evalrealentryMaps) {
            DynamicObjectCollection innerEvals = (DynamicObjectCollection) evalrealentryMap.get("employees");
            String outerEvals = (String) evalrealentryMap.get("evaluatorrealid_tag");
            for (DynamicObject innerEval : innerEvals) {
                innerEvalIds.add(innerEval.getString("fbasedataid.id"));
            }
            if (HRStringUtils.isNotEmpty(outerEvals)) {
                outerEvalIds.addAll(Arrays.asList(outerEvals.split(",")));
            }
        }
        // 内部评价者与外部评价者总和不能超过500
        if (innerEvalIds.size() + outerEvalIds.size() > 500) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可选择500个内部加外部评价者。",
                    "ConvoPersonComPlugin_1", "sihc-soecadm-formplugin"));
        }
        return innerEvalIds.size() + outerEvalIds.size() <= 500;
    }

    /**
     * Indexes of the selected grid rows. Callers use them to index both the model collection and
     * the maps list, which line up because getEvalrealentryMaps builds one map per row in order.
     */
    private int[] getEvalSelected() {
        EntryGrid entryGrid = this.getControl("evalrealentry");
        return entryGrid.getSelectRows();
    }

    private DynamicObjectCollection getEvaluatorDyns() {
        return this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("evalrealentry");
    }

    private DynamicObjectCollection getOutPelEntryDyns() {
        return this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
    }

    /**
     * One map per row in row order, so a row index addresses the same row in the maps and in the
     * model.
     */
    private List<Map<String, Object>> getEvalrealentryMaps() {
        DynamicObjectCollection evalrealentry = this.getEvaluatorDyns();
        List<Map<String, Object>> evalrealentryMaps = new ArrayList<>(evalrealentry.size());
        for (DynamicObject evalreal : evalrealentry) {
            evalrealentryMaps.add(MapInitHelper.ofMap(
                    "employees", evalreal.getDynamicObjectCollection("employees"),
                    "evaluatorrealid_tag", evalreal.getString("evaluatorrealid_tag"),
                    "evaluator_tag", evalreal.getString("evaluator_tag"),
                    "allevalnum", evalreal.getInt("allevalnum")));
        }
        return evalrealentryMaps;
    }

    /**
     * Writes every row from the maps, then refreshes the entry cache, the model cache and the
     * grid. The row count comes from the model, so the maps list must be at least as long.
     */
    private void initEvalrealentryMaps(List<Map<String, Object>> evalrealentryMaps) {
        DynamicObjectCollection evalDyns = this.getEvaluatorDyns();
        for (int row = 0, len = evalDyns.size(); row < len; row++) {
            DynamicObject eval = (DynamicObject) evalDyns.get(row);
            Map<String, Object> evalrealentryMap = evalrealentryMaps.get(row);
            eval.set("employees", evalrealentryMap.get("employees"));
            eval.set("evaluatorrealid_tag", evalrealentryMap.get("evaluatorrealid_tag"));
            eval.set("evaluator_tag", evalrealentryMap.get("evaluator_tag"));
            eval.set("allevalnum", evalrealentryMap.get("allevalnum"));
        }
        this.getModel().updateEntryCache(evalDyns);
        this.getModel().updateCache();
        this.getView().updateView("evalrealentry");
    }

    /**
     * Only selected rows are written, so changes made to the maps of other rows, such as text
     * rebuilt by generateEvalStr, are not stored.
     */
    private void setEvalrealentryMaps(List<Map<String, Object>> evalrealentryMaps) {
        DynamicObjectCollection evalDyns = this.getEvaluatorDyns();
        for (int row : this.getEvalSelected()) {
            DynamicObject eval = (DynamicObject) evalDyns.get(row);
            Map<String, Object> evalrealentryMap = evalrealentryMaps.get(row);
            eval.set("employees", evalrealentryMap.get("employees"));
            eval.set("evaluatorrealid_tag", evalrealentryMap.get("evaluatorrealid_tag"));
            eval.set("evaluator_tag", evalrealentryMap.get("evaluator_tag"));
            eval.set("allevalnum", evalrealentryMap.get("allevalnum"));
        }
        this.getModel().updateEntryCache(evalDyns);
        this.getModel().updateCache();
        this.getView().updateView("evalrealentry");
    }

    /**
     * Copies each outer row's id as a string plus the outPEntryAttr fields into a new map, so
     * callers can add or drop entries before setOutpelentryMaps.
     */
    private List<Map<String, Object>> getOutpelentryMaps() {
        DynamicObjectCollection outpelentry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
        List<Map<String, Object>> outpelentryMaps = new ArrayList<>(outpelentry.size());
        for (DynamicObject outpel : outpelentry) {
            Map<String, Object> outpelMap = new HashMap<>(16);
            outpelMap.put("id", outpel.getString("id"));
            for (String key : outPEntryAttr) {
                outpelMap.put(key, outpel.get(key));
            }
            outpelentryMaps.add(outpelMap);
        }
        return outpelentryMaps;
    }

    /**
     * Rebuilds the outer grid from scratch: it deletes all rows, creates one per map, and copies
     * each map's id into the row so ids already stored in evaluatorrealid_tag keep matching.
     */
    private void setOutpelentryMaps(List<Map<String, Object>> outpelentryMaps) {
        this.getModel().deleteEntryData("outpelentry");
        if (outpelentryMaps.size() > 0) {
            this.getModel().batchCreateNewEntryRow("outpelentry", outpelentryMaps.size());
            AtomicInteger index = new AtomicInteger(0);
            // The id is parsed back to Long; ids made by ID.genLongId in the callbacks arrive as
            // decimal strings.
            for (Map<String, Object> outpelentryMap : outpelentryMaps) {
                ((DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry").get(index.get()))
                        .set("id", Long.valueOf(String.valueOf(outpelentryMap.get("id"))));
                for (String key : outPEntryAttr) {
                    this.getModel().setValue(key, outpelentryMap.get(key), index.get());
                }
                index.getAndIncrement();
            }
        }
        this.getView().updateView("outpelentry");
    }

    /**
     * Each inner employee id counts once across all rows, so the same person on two rows is not a
     * repeat. Outer rows count by name only. A name maps to true once it is seen twice.
     */
    private Map<String, Boolean> getDuplicateName() {
        // 统计重名
        Set<Long> innerIds = new HashSet<>(16);
        Map<String, Boolean> duplicateName = new HashMap<>(16);
        for (DynamicObject evalreal : this.getEvaluatorDyns()) {
            DynamicObjectCollection employees = evalreal.getDynamicObjectCollection("employees");
            for (DynamicObject employee : employees) {
                if (innerIds.add(employee.getLong("fbasedataid.id"))) {
                    String name = employee.getString("fbasedataid.person.name");
                    if (Objects.isNull(duplicateName.get(name))) {
                        duplicateName.put(name, false);
                    } else {
                        duplicateName.put(name, true);
                    }
                }
            }
        }
        for (DynamicObject outpel : this.getOutPelEntryDyns()) {
            String name = outpel.getString("evaloroutname");
            if (Objects.isNull(duplicateName.get(name))) {
                duplicateName.put(name, false);
            } else {
                duplicateName.put(name, true);
            }
        }
        return duplicateName;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String openType = (String) getView().getFormShowParameter().getCustomParam("openSource");
        // With openSource present, the selected rows are removed from the model and the
        // data-change check on close is turned off. Otherwise the computed fields in
        // UN_CHANGED_PROPS are passed to setBizChanged.
        if (HRStringUtils.isNotEmpty(openType)) {
            this.getView().getModel().deleteEntryRows("evalrealentry", this.getEvalSelected());
            event.setCheckDataChange(false);
        } else {
            // 设定不主动设置为变化
            FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
        }
    }
}
