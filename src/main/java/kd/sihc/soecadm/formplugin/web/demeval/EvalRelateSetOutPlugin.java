/*
 * Backs a popup form where a user picks evaluators for a parent form. On opening, it fills an
 * internal-employee multi-select from the "innerIds" parameter. It fills an external-evaluator
 * grid from the comma-separated "outerIds" parameter, copying each row's values from the parent's
 * "outpelentry" entry. When "btnok" runs, beforeDoOperation checks that evaluators exist and that
 * phones and emails neither repeat nor clash with existing external evaluators, and cancels with a
 * message if any check fails. afterDoOperation then returns the inner employee ids and outer row
 * maps to the parent and closes. The "opType" parameter decides whether the internal section shows
 * and which parent rows count as existing.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalDomainServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 评价关系用于初始化外部评价关系表单。
 */
public class EvalRelateSetOutPlugin extends HRDynamicFormBasePlugin {

    /**
     * One instance shared by every form instance; here it is used only to test whether a phone
     * number already belongs to an internal person.
     */
    private static final IDemEvalDomainService demEvalDomainService = new DemEvalDomainServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the value "addevalp" shows the employee field and its label, and the same value
        // later relaxes the required-evaluator check.
        String opType = (String) this.getView().getFormShowParameter().getCustomParam("opType");
        //判断是在哪个页面 加载的内部还是外部
        getView().setVisible(HRStringUtils.equals("addevalp", opType), new String[]{"employees", "label_outevl"});
        // When the parameter is absent, the employee field keeps whatever the model already holds.
        List<Long> innerEvalIds = (List<Long>) getView().getFormShowParameter().getCustomParam("innerIds");
        //设置内部评价者的关系
        if (Objects.nonNull(innerEvalIds)) {
            // Loads the employee records in one query and indexes them by id, so the loop below
            // can place them in the caller's order.
            DynamicObject[] pendEmployDyns = BusinessDataServiceHelper.load("hrpi_employee", "id,person,empnumber", new QFilter("id", "in", innerEvalIds).toArray());
            Map<Long, DynamicObject> pendEmployDynMaps = Arrays.stream(pendEmployDyns).collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));
            DynamicObjectCollection evalEmployees = getModel().getDataEntity(true).getDynamicObjectCollection("employees");
            // Clears first so rows from an earlier binding are not kept alongside the new ones.
            evalEmployees.clear();
            for (Long pendEmployeeId : innerEvalIds) {
                DynamicObject employeeBaseDyn = new DynamicObject(evalEmployees.getDynamicObjectType());
                employeeBaseDyn.set("fbasedataid", pendEmployDynMaps.get(pendEmployeeId));
                evalEmployees.add(employeeBaseDyn);
            }
            // Writes the rebuilt collection back through the model so the field shows the new
            // selection.
            getModel().setValue("employees", evalEmployees);
        }
        String evaluatorRealIds = (String) getView().getFormShowParameter().getCustomParam("outerIds");
        // For example, "101,102" yields two grid rows, and row i is filled from the parent row
        // whose id string equals element i.
        if (HRStringUtils.isNotEmpty(evaluatorRealIds)) {
            String[] outEvaluatorIdList = evaluatorRealIds.split(",");
            // Deleting and then creating exactly one row per id makes the grid's row indexes line
            // up with the split array.
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", outEvaluatorIdList.length);
            DynamicObjectCollection outpelentry = getView().getParentView().getModel().getEntryEntity("outpelentry");
            // Indexes the parent's external evaluators by the string form of their id, the same
            // form used in "outerIds".
            Map<String, DynamicObject> outpelentryMap = (Map<String, DynamicObject>) outpelentry.stream().collect(Collectors.toMap(dyn -> dyn.getString("id"), dyn -> dyn));
            for (int index = 0; index < outEvaluatorIdList.length; index++) {
                DynamicObject outPDyn = outpelentryMap.get(outEvaluatorIdList[index]);
                // The parent row id is kept in "outerid" so afterDoOperation can send it back
                // under the key "id".
                getModel().setValue("outerid", outPDyn.get("id"), index);
                // afterDoOperation reads the same attribute list, so every field copied in here is
                // also returned.
                for (String attr : AdjustEvalRelateBillPlugin.outPEntryAttr) {
                    getModel().setValue(attr, outPDyn.get(attr), index);
                }

            }
            // Refreshes the grid so the values set row by row appear at once.
            getView().updateView("entryentity");
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the confirm button sends data back; other operations pass through unchanged.
        if (operateKey.equals("btnok")) {
            DynamicObjectCollection outerObject = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<Map<String, String>> outerEvalInfoList = new ArrayList<>(10);
            // Each grid row becomes a map with "id" plus every shared attribute as a string, in
            // grid order.
            for (DynamicObject outer : outerObject) {
                Map<String, String> returnMap = new HashMap<>(16);
                returnMap.put("id", outer.getString("outerid"));
                for (String attr : AdjustEvalRelateBillPlugin.outPEntryAttr) {
                    returnMap.put(attr, outer.getString(attr));
                }
                outerEvalInfoList.add(returnMap);
            }

            // "fbasedataid_id" holds the id of the employee picked in each multi-select entry.
            List<Long> evaluatorList = (List<Long>) getModel().getDataEntity(true).getDynamicObjectCollection("employees")
                    .stream().map(mulPer -> mulPer.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());

            OperationResult operationResult = args.getOperationResult();
            // Data is returned and the form closed only when the operation result reports success.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent(MapInitHelper.ofMap("inner", evaluatorList, "outer", outerEvalInfoList));
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Existing external evaluators are collected for every operation, although only the
        // "btnok" branch uses them.
        List<DynamicObject> outpelentry = getExternalOutP();
        if (operateKey.equals("btnok")) {
            DynamicObjectCollection outPersonDoc = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObjectCollection employees = getModel().getDataEntity(true).getDynamicObjectCollection("employees");
            String opType = (String) this.getView().getFormShowParameter().getCustomParam("opType");
            // With "addevalp", one employee alone is enough; with any other opType, at least one
            // external row is required whatever the employee field holds.
            boolean noSelectEval1 = HRStringUtils.equals("addevalp", opType) && CollectionUtils.isEmpty(outPersonDoc) && CollectionUtils.isEmpty(employees);
            boolean noSelectEval2 = !HRStringUtils.equals("addevalp", opType) && CollectionUtils.isEmpty(outPersonDoc);
            if (noSelectEval1 || noSelectEval2) {
                getView().showTipNotification(ResManager.loadKDString("请维护评价者。", "EvalRelateSetOutPlugin_5", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }

            //手机号、邮箱校验
            Set<String> stringJoinerSet = new LinkedHashSet<>(16);
            //判断重复
            Set<String> phoneSet = new HashSet<>(outPersonDoc.size());
            Set<String> emailSet = new HashSet<>(outPersonDoc.size());
            for (DynamicObject outPerson : outPersonDoc) {
                String telephone = outPerson.getString("evalorouttel");
                if (HRStringUtils.isNotEmpty(telephone)) {
                    // A false result from add means an earlier row in this grid has the same
                    // phone.
                    if (!phoneSet.add(telephone)) {
                        stringJoinerSet.add(ResManager.loadKDString("手机号%s在外部评价者中已存在。", "EvalRelateSetOutPlugin_4", "sihc-soecadm-formplugin", telephone));
                    }

                    // A phone must not match a person already known to the internal personnel
                    // system.
                    if (demEvalDomainService.existInnerPerson(telephone)) {
                        stringJoinerSet.add(ResManager.loadKDString("手机号%s在内部人员系统中已存在。", "EvalRelateSetOutPlugin_0", "sihc-soecadm-formplugin", telephone));
                    }

                    //与已有外部评价者手机号相同但其他信息不一致
                    if (!validatorTeleEqual(outPerson, outpelentry)) {
                        // Flags a phone that an existing external evaluator uses with any other
                        // field different.
                        stringJoinerSet.add(ResManager.loadKDString("手机号%s在外部评价者中已存在。", "EvalRelateSetOutPlugin_4", "sihc-soecadm-formplugin", telephone));
                    }
                }

                String email = outPerson.getString("evaloroutemail");
                if (HRStringUtils.isNotEmpty(email)) {
                    //判断重复
                    if (!emailSet.add(email)) {
                        // As with phones, a false result from add means an earlier row in this
                        // grid has the same email.
                        stringJoinerSet.add(ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "EvalRelateSetOutPlugin_3", "sihc-soecadm-formplugin", email));
                    }


                    //与已有外部评价者邮箱相同但其他信息不一致
                    if (!validatorEmailEqual(outPerson, outpelentry)) {
                        // Flags an email that an existing external evaluator uses with any other
                        // field different.
                        stringJoinerSet.add(ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "EvalRelateSetOutPlugin_3", "sihc-soecadm-formplugin", email));
                    }
                }
            }

            // The messages live in a LinkedHashSet, so they keep the order they were found and
            // identical texts merge; a phone that repeats in the grid and also clashes with an
            // existing evaluator gives one message.
            if (stringJoinerSet.size() > 0) {
                Iterator<String> iterator = stringJoinerSet.iterator();
                // One problem shows as a brief tip, while several are joined with CRLF into a
                // single "操作失败" dialog.
                if (stringJoinerSet.size() == 1) {
                    getView().showTipNotification(iterator.next());
                } else {
                    getView().showMessage(ResManager.loadKDString("操作失败", "EvalRelateSetOutPlugin_2", "sihc-soecadm-formplugin"), String.join("\r\n", stringJoinerSet), MessageTypes.Default);
                }
                // Cancelling stops the confirm operation after all rows have been checked, so the
                // user sees every problem at once.
                args.setCancel(true);
            }

        }
    }

    /*
     * validatorEmailEqual
     * @Description: 检验如果邮箱一致，那么其他属性值也要一致
     */
    private boolean validatorEmailEqual(DynamicObject outPerson, List<DynamicObject> outpelentry) {
        // Returns false at the first existing evaluator with the same email that differs in name,
        // company, phone, admin org, position, standard position or job. It returns true when no
        // existing evaluator has that email or when every match agrees on all seven fields.
        String email = outPerson.getString("evaloroutemail");
        for (DynamicObject dynamicObject : outpelentry) {
            // Example: an existing row with email E and phone 1 against a new row with email E and
            // phone 2 returns false.
            if (dynamicObject.getString("evaloroutemail").equals(email)) {
                if (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))
                        || !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))
                        || !outPerson.getString("evalorouttel").equals(dynamicObject.getString("evalorouttel"))
                        || !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))
                        || !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))
                        || !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))
                        || !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))
                ) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * validatorTeleEqual
     * @Description: 检验如果手机号一致，那么其他属性值也要一致
     */
    private boolean validatorTeleEqual(DynamicObject outPerson, List<DynamicObject> outpelentry) {
        // Mirrors the email check with the phone as the key and the email as one of the seven
        // fields compared.
        String telephone = outPerson.getString("evalorouttel");

        for (DynamicObject dynamicObject : outpelentry) {
            // An existing evaluator with a different phone is ignored, so a new phone always
            // passes this check.
            if (dynamicObject.getString("evalorouttel").equals(telephone)) {
                if (!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))
                        || !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))
                        || !outPerson.getString("evaloroutemail").equals(dynamicObject.getString("evaloroutemail"))
                        || !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))
                        || !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))
                        || !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))
                        || !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))
                ) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * getExternalOutP
     * @Description: 未选中的已经存在的外部评价者
     */
    private List<DynamicObject> getExternalOutP() {
        // Reads the parent form's entries and grid selection, so this only works while the popup
        // has a parent view.
        DynamicObjectCollection outpelentry = getView().getParentView().getModel().getEntryEntity("outpelentry");
        DynamicObjectCollection evalrealentry = getView().getParentView().getModel().getEntryEntity("evalrealentry");
        EntryGrid entryGrid = getView().getParentView().getControl("evalrealentry");
        StringBuilder stringBuilder = new StringBuilder();
        int evalrealentrySize = evalrealentry.size();
        // Selected row indexes are joined with spaces; for example, selection {0, 2} gives "0 2".
        String selectsStr = Arrays.stream(entryGrid.getSelectRows())
                .mapToObj(String::valueOf)
                .collect(Collectors.joining(" "));
        // Walks the parent's evaluator rows from the last index down to zero.
        for (; evalrealentrySize > 0; evalrealentrySize--) {
            // Padding both sides with spaces matches whole indexes only, so row 1 is not taken as
            // selected inside "12". With selection "0 2" and three rows, only row 1's tag is
            // appended.
            if (!(" " + selectsStr + " ").contains(" " + (evalrealentrySize - 1) + " ")) {
                stringBuilder.append(evalrealentry.get(evalrealentrySize - 1).getString("evaluatorrealid_tag")).append(";");
            }
        }
        String finalIds = stringBuilder.toString();
        String opType = (String) this.getView().getFormShowParameter().getCustomParam("opType");
        // With "addouter", every parent external evaluator counts as existing. Otherwise only
        // those whose id occurs in the joined tags of unselected rows count, so evaluators on the
        // rows being edited are not checked against themselves.
        return HRStringUtils.equals("addouter", opType) ? (List<DynamicObject>) outpelentry : (List<DynamicObject>) outpelentry.stream().filter(item -> finalIds.contains(item.getString("id"))).collect(Collectors.toList());
    }

}
