package kd.sihc.soecadm.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The appointment and removal persons (soecs_appremperson): inner ones made from employees, outer ones entered by
 * hand.
 */
public class AppRemPersonExternalService {
    private static final HRBaseServiceHelper APPREMPERSON = new HRBaseServiceHelper("soecs_appremperson");
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");

    /** Person type: inner (an employee). */
    private static final String TYPE_INNER = "0";

    /** Person type: outer. */
    private static final String TYPE_OUTER = "1";

    public DynamicObject queryOne(Long id) {
        return id == null ? null : APPREMPERSON.loadSingle(id);
    }

    /** The person of an employee, made or brought up to date from the employee; its id. */
    public Long saveOrUpdateByEmployee(DynamicObject employee) {
        DynamicObject person = APPREMPERSON.loadDynamicObject(new QFilter("employee", "=", employee.getLong("id")));
        if (person == null) {
            person = APPREMPERSON.generateEmptyDynamicObject();
            person.set("employee", employee.getLong("id"));
        }
        DynamicObject hrPerson = employee.getDynamicObject("person");
        person.set("name", employee.getString("name"));
        person.set("number", employee.getString("number"));
        person.set("type", TYPE_INNER);
        person.set("person", hrPerson);
        if (hrPerson != null) {
            person.set("gender", hrPerson.getString("gender"));
        }
        APPREMPERSON.saveOne(person);
        return person.getLong("id");
    }

    /** Saves an outer person; one of the same name and telephone is updated instead of made twice. Its id. */
    public Long saveOrUpdate(DynamicObject outPerson) {
        DynamicObject person = APPREMPERSON.loadDynamicObject(new QFilter[]{
            new QFilter("name", "=", outPerson.getString("name")),
            new QFilter("telephone", "=", outPerson.getString("telephone")),
            new QFilter("type", "=", TYPE_OUTER)});
        if (person == null) {
            person = outPerson;
        } else {
            for (String field : new String[]{"comname", "gender", "birthyear", "age", "nation", "higedu"}) {
                person.set(field, outPerson.get(field));
            }
        }
        person.set("type", TYPE_OUTER);
        APPREMPERSON.saveOne(person);
        if (person.getString("number") == null || person.getString("number").isEmpty()) {
            person.set("number", "WB" + person.getLong("id"));
            APPREMPERSON.saveOne(person);
        }
        return person.getLong("id");
    }

    /**
     * Left: whether an employee has this name and telephone (an inner person). Right: the outer person of this name
     * and telephone, or null.
     */
    public Pair<Boolean, DynamicObject> queryWithIsExistInnerPerson(String name, String telephone) {
        boolean inner = EMPLOYEE.isExists(new QFilter[]{new QFilter("person.name", "=", name),
            new QFilter("person.phone", "=", telephone)});
        DynamicObject outer = APPREMPERSON.loadDynamicObject(new QFilter[]{new QFilter("name", "=", name),
            new QFilter("telephone", "=", telephone), new QFilter("type", "=", TYPE_OUTER)});
        return Pair.of(inner, outer);
    }
}
