/*
 * Resolves each registration's person to an appointment-person record before the save completes
 * and stores its id in appremper. Outside persons are built from the bill's own fields, and the
 * service returns the id of the record it created or updated. Own-unit persons are resolved from
 * the employee.
 */
package kd.sihc.soecadm.business.application.service.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 任免登记保存：把待任免人员记为任免人员（soecs_appremperson）并关联到单据的 appremper。本单位人员按员工生成或更新；
 * 外部人员（人员来源 1）按姓名、手机号生成或更新，其 id 放在操作参数 outsiders 里，保存后附件复制到该人员上。
 */
public class AppRemRegSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These fields are copied under the same names from the bill to the outside person; name and
     * telephone come from outpername and telephone.
     */
    private static final String[] OUT_PERSON_FIELDS = {"comname", "gender", "birthyear", "age", "nation", "higedu"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AppRemPersonExternalService personService = ServiceFactory.getService(AppRemPersonExternalService.class);
        for (DynamicObject bill : e.getDataEntities()) {
            if ("1".equals(bill.getString("persource"))) {
                // The empty object only carries values; saveOrUpdate decides whether a record is
                // created or updated.
                DynamicObject outPerson = new HRBaseServiceHelper("soecs_appremperson").generateEmptyDynamicObject();
                outPerson.set("name", bill.getString("outpername"));
                outPerson.set("telephone", bill.getString("telephone"));
                for (String field : OUT_PERSON_FIELDS) {
                    outPerson.set(field, bill.get(field));
                }
                Long outPersonId = personService.saveOrUpdate(outPerson);
                bill.set("appremper", outPersonId);
                // The option holds a single id string and is set again for each outside bill in
                // the operation.
                getOption().setVariableValue("outsiders", String.valueOf(outPersonId));
            } else if (bill.getDynamicObject("employee") != null) {
                bill.set("appremper", personService.saveOrUpdateByEmployee(bill.getDynamicObject("employee")));
            }
        }
    }
}
