/*
 * Fills the evaluator part of an investigation record page from the newest soecadm_demeval bill
 * whose evaluation entry holds the record's person. It copies the setexternaleval flag, the
 * internal evaluators and the external evaluator rows. It acts only when the record has a person
 * and both evaluator lists are empty, so evaluators already entered are kept. The values are
 * written to the view's model between beginInit and endInit, and then the external evaluator panel
 * is shown or hidden.
 */
package kd.sihc.soecadm.business.domain.investireport.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考察纪实领域服务
 */
public class InvRecordDomainService {
    /**
     * Fields copied from each external evaluator row of the source bill into a new row; both
     * entries must have these keys.
     */
    private static final String[] EXT_FIELDS = {"evaluatorname", "evaluatortel", "evaluatoremail", "evaluatorcompany"};

    /**
     * 考察纪实尚无评价者时，带出该人员最近一次民主测评的评价者
     *
     * @param invRecord 考察纪实
     * @param view 考察纪实页面
     */
    public void initDemEval(DynamicObject invRecord, IFormView view) {
        DynamicObject person = invRecord.getDynamicObject("person");
        // Rows in either evaluator list count as filled in, so nothing is copied.
        if (person == null || !invRecord.getDynamicObjectCollection("mulpersonfield").isEmpty()
            || !invRecord.getDynamicObjectCollection("extevaluatorentity").isEmpty()) {
            return;
        }
        // Loads every matching bill in full and keeps the one with the latest createtime.
        Optional<DynamicObject> demEval = Arrays.stream(new HRBaseServiceHelper("soecadm_demeval")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("evalrealentry.appremper.person", "=",
                    person.getPkValue())}))
            .max(Comparator.comparing(dy -> dy.getDate("createtime")));
        if (!demEval.isPresent()) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("setexternaleval", demEval.get().getString("setexternaleval"));
        // The multi-select field takes an array of the base data objects held in fbasedataid of
        // each source row.
        model.setValue("mulpersonfield", demEval.get().getDynamicObjectCollection("mulpersonfield").stream()
            .map(row -> row.getDynamicObject("fbasedataid")).toArray());
        DynamicObjectCollection extRows = demEval.get().getDynamicObjectCollection("extevaluatorentity");
        for (DynamicObject extRow : extRows) {
            // createNewEntryRow returns the new row's index, and each setValue below writes to
            // that index.
            int row = model.createNewEntryRow("extevaluatorentity");
            for (String field : EXT_FIELDS) {
                model.setValue(field, extRow.get(field), row);
            }
        }
        model.endInit();
        // The panel is shown only when setexternaleval is exactly "1"; any other value, null
        // included, hides it.
        view.setVisible("1".equals(demEval.get().getString("setexternaleval")), "extevaluatorap");
    }
}
