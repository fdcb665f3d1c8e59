/*
 * Builds a child form that lists, one row per evaluator, the inner and outer evaluators attached
 * to the rows selected in the parent view's evalrealentry grid, and lets the user confirm which to
 * delete. beforeBindData reads the parent's evalrealentry and outpelentry. It flattens each
 * selected row into inner (evaltype "1") and outer (evaltype "2") entries and writes them into
 * this form's entryentity, keeping the parent row index in the row field. On btnok,
 * beforeDoOperation sends the distinct selected evaluators to delEvalPerVerify and cancels on
 * failure. afterDoOperation then groups the selected evalids by parent row and returns them to the
 * parent view.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;

import org.apache.commons.collections4.MapUtils;

public class EvalRelateBatchDelPlugin extends HRDynamicFormBasePlugin {
    /**
     * 评价处理领域服务
     */
    private static final IDemEvalHandleDomainService demEvalHandleDomainService = new DemEvalHandleDomainServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The selection is taken from the parent's grid, so this form works only when opened from
        // a view whose model has evalrealentry and outpelentry.
        EntryGrid entryGrid = getView().getParentView().getControl("evalrealentry");
        DynamicObject parentModel = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection evalrealentry = parentModel.getDynamicObjectCollection("evalrealentry");
        DynamicObjectCollection outpelentry = parentModel.getDynamicObjectCollection("outpelentry");
        // 转换为Map,以id为key，对象本身为value
        Map<String, DynamicObject> outPelEntryMaps = outpelentry.stream()
                .collect(Collectors.toMap(map -> String.valueOf(map.get("id")), map -> map));
        // Each map becomes one entryentity row; a selected parent row with two employees and "a,b"
        // in evaluatorrealid_tag yields four maps, all sharing that row's appremper, depempid and
        // index.
        List<Map<String, Object>> pendDeleteEvalMaps = new ArrayList<>(16);
        for (int index : entryGrid.getSelectRows()) {
            Object appremper = evalrealentry.get(index).get("appremper");
            Object depempid = evalrealentry.get(index).get("depempid");
            DynamicObjectCollection innerPs = evalrealentry.get(index).getDynamicObjectCollection("employees");
            // Inner evaluators are read through the fbasedataid reference of the employees
            // collection; a null collection simply adds no inner rows.
            if (Objects.nonNull(innerPs)) {
                for (DynamicObject innerP : innerPs) {
                    Map<String, Object> innerEvalMap = new HashMap<>(16);
                    innerEvalMap.put("appremper", appremper);
                    innerEvalMap.put("depempid", depempid);
                    innerEvalMap.put("evalid", innerP.getString("fbasedataid.id"));
                    innerEvalMap.put("evaltype", "1");
                    innerEvalMap.put("evaloroutname", innerP.getString("fbasedataid.person.name"));
                    innerEvalMap.put("evaloroutnumber", innerP.getString("fbasedataid.empnumber"));
                    innerEvalMap.put("row", index);
                    pendDeleteEvalMaps.add(innerEvalMap);
                }
            }
            // Outer evaluators are kept as a comma-separated id string, and each id is looked up
            // by the id of an outpelentry row to get its name; outer rows get no evaloroutnumber.
            String evaluatorrealid = evalrealentry.get(index).getString("evaluatorrealid_tag");
            if (HRStringUtils.isNotEmpty(evaluatorrealid)) {
                for (String outEvalId : evaluatorrealid.split(",")) {
                    Map<String, Object> outEvalMap = new HashMap<>(16);
                    outEvalMap.put("appremper", appremper);
                    outEvalMap.put("depempid", depempid);
                    outEvalMap.put("evalid", outEvalId);
                    outEvalMap.put("evaltype", "2");
                    outEvalMap.put("evaloroutname", outPelEntryMaps.get(outEvalId).get("evaloroutname"));
                    outEvalMap.put("row", index);
                    pendDeleteEvalMaps.add(outEvalMap);
                }
            }
        }

        // With nothing to list, no rows are created and the grid stays empty.
        if (pendDeleteEvalMaps.size() == 0) {
            return;
        }
        // All rows are created first so setValue can address them by position; the counter walks 0
        // to size-1 in the same order as pendDeleteEvalMaps.
        this.getModel().batchCreateNewEntryRow("entryentity", pendDeleteEvalMaps.size());
        // AtomicInteger serves as a counter the lambda can change, since a captured local int
        // cannot be reassigned inside it.
        AtomicInteger index = new AtomicInteger(0);
        pendDeleteEvalMaps.forEach(pendDeleteEvalMap -> {
            this.getModel().setValue("appremper", pendDeleteEvalMap.get("appremper"), index.get());
            this.getModel().setValue("depempid", pendDeleteEvalMap.get("depempid"), index.get());
            this.getModel().setValue("evaloroutname", pendDeleteEvalMap.get("evaloroutname"), index.get());
            this.getModel().setValue("evalid", pendDeleteEvalMap.get("evalid"), index.get());
            this.getModel().setValue("evaltype", pendDeleteEvalMap.get("evaltype"), index.get());
            this.getModel().setValue("evaloroutnumber", pendDeleteEvalMap.get("evaloroutnumber"), index.get());
            // row keeps the parent evalrealentry index so afterDoOperation can return results
            // grouped per parent row.
            this.getModel().setValue("row", pendDeleteEvalMap.get("row"), index.get());
            index.getAndIncrement();
        });

        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the confirm button is checked; other operations pass through untouched.
        if (operateKey.equals("btnok")) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalRelateBatchDelPlugin_1", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject evaltask = getView().getParentView().getModel().getDataEntity(true).getDynamicObject("evaltask");
            DynamicObjectCollection delEvalEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Without an evaluation task, or with a task that has no content entry, the operation
            // proceeds without calling the service.
            if (Objects.isNull(evaltask)) {
                return;
            }
            DynamicObjectCollection evalcontent = evaltask.getDynamicObjectCollection("contententryentity");
            if (Objects.isNull(evalcontent) || evalcontent.isEmpty()) {
                return;
            }
            Long evalTaskId = evaltask.getLong("id");
            // The id of the first content entry is sent with every evaluator.
            Long evalContentId = evalcontent.get(0).getLong("id");
            Map<String, Boolean> duplicateName = getDuplicateName();
            int[] selectedDelEvals = getDelEvalSelected();
            List<Map<String, Object>> delEvalPerVerifyParam = new ArrayList<>(selectedDelEvals.length);
            // The same evaluator can appear under several parent rows; hasAddIds keeps only its
            // first selected occurrence, so id 7 selected on rows 0 and 3 produces one map.
            List<Long> hasAddIds = new ArrayList<>(selectedDelEvals.length);
            for (int row : selectedDelEvals) {
                DynamicObject delEvalDyn = (DynamicObject) delEvalEntry.get(row);
                if (!hasAddIds.contains(delEvalDyn.getLong("evalid"))) {
                    Map<String, Object> delEvalMap = new HashMap<>(16);
                    delEvalMap.put("deleteType", "1");
                    delEvalMap.put("businessId", delEvalDyn.getLong("evalid"));
                    hasAddIds.add(delEvalDyn.getLong("evalid"));
                    delEvalMap.put("businessType", delEvalDyn.getString("evaltype"));
                    String name = delEvalDyn.getString("evaloroutname");
                    // An inner name that is shared with another evaluator gets the employee number
                    // appended, for example "Li(E001)"; outer names are sent unchanged.
                    if ("1".equals(delEvalDyn.getString("evaltype"))
                            && duplicateName.get(name)) {
                        delEvalMap.put("businessName", name + "(" + delEvalDyn.getString("evaloroutnumber") + ")");
                    } else {
                        delEvalMap.put("businessName", name);
                    }
                    delEvalMap.put("evalTaskId", evalTaskId);
                    delEvalMap.put("evalContentId", evalContentId);
                    delEvalPerVerifyParam.add(delEvalMap);
                }
            }

            // On failure, the response message is inserted into the notice text in the place of
            // the evaluator, and the operation is cancelled.
            ResponseDTO<Long> responseDTO = demEvalHandleDomainService.delEvalPerVerify(delEvalPerVerifyParam);
            if (!responseDTO.getSuccess()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("评价者%s已有评价信息，无法删除。", "EvalRelateBatchDelPlugin_0", "sihc-soecadm-formplugin"), responseDTO.getMessage()));
                args.setCancel(true);
            }
        }
    }

    /**
     * 判断重名
     *
     * @return 姓名到是否重名的映射
     */
    private Map<String, Boolean> getDuplicateName() {
        DynamicObjectCollection evalrealentry = getView().getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("evalrealentry");
        DynamicObjectCollection outpelentry = getView().getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("outpelentry");
        // innerIds makes an inner employee listed under several parent rows count once; outer rows
        // are not deduplicated by id.
        Set<Long> innerIds = new HashSet<>(16);
        Map<String, Boolean> duplicateName = new HashMap<>(16);
        for (DynamicObject evalreal : evalrealentry) {
            DynamicObjectCollection employees = evalreal.getDynamicObjectCollection("employees");
            for (DynamicObject employee : employees) {
                if (innerIds.add(employee.getLong("fbasedataid.id"))) {
                    String name = employee.getString("fbasedataid.person.name");
                    // The first time a name is seen it stores false, and any later sighting stores
                    // true; names A, B, A give A=true and B=false.
                    if (Objects.isNull(duplicateName.get(name))) {
                        duplicateName.put(name, false);
                    } else {
                        duplicateName.put(name, true);
                    }
                }
            }
        }
        // Outer names go into the same map, so an inner and an outer evaluator with one name mark
        // each other as duplicates.
        for (DynamicObject outpel : outpelentry) {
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
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObjectCollection delEvalEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Keyed by parent row index; each value holds lists of evalid strings under "inner" and
        // "outer".
        Map<Integer, Map<String, List<String>>> returnData = new HashMap<>(16);

        if (operateKey.equals("btnok")) {
            for (int row : getDelEvalSelected()) {
                DynamicObject delEval = (DynamicObject) delEvalEntry.get(row);
                int parentRow = delEval.getInt("row");

                // The inner and outer lists are created the first time a parent row is met.
                if (MapUtils.isEmpty(returnData.get(parentRow))) {
                    returnData.put(parentRow, MapInitHelper.ofMap("inner", new ArrayList<>(), "outer", new ArrayList<>()));
                }
                // evaltype "1" goes to the inner list and any other value to the outer list;
                // repeats across parent rows are kept here, because each is filed under its own
                // row.
                returnData.get(parentRow).get(HRStringUtils.equals("1",
                        delEval.getString("evaltype")) ? "inner" : "outer").add(delEval.getString("evalid"));
            }

            OperationResult operationResult = args.getOperationResult();
            // Data is returned and the form closed only when the operation succeeded; otherwise
            // the form stays open.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * Selected row indexes of this form's own entryentity grid, used by both btnok handlers so
     * they act on the same selection.
     */
    private int[] getDelEvalSelected() {
        EntryGrid entryGrid = getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }
}
