// Stand-in for the product-layer class kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService: reads employees' position relations (hrpi_empposorgrel) from the store.
package kd.sihc.soebs.business.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcEmpPosOrgRelService {
    private static final SihcEmpPosOrgRelService INSTANCE = new SihcEmpPosOrgRelService();

    public static SihcEmpPosOrgRelService getInstance() {
        return INSTANCE;
    }

    /** The current primary relations in force of the employees. */
    public DynamicObject[] queryMainPosByEmployee(List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[]{
            new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", "1"),
            new QFilter("businessstatus", "=", "1"), new QFilter("iscurrentversion", "=", "1")});
    }

    /** The current primary relations in force of the persons; a relation's person id reads as person_id. */
    public DynamicObject[] queryMainPosByPersons(List<Long> personIds) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").query("", new QFilter[]{
            new QFilter("person", "in", personIds), new QFilter("isprimary", "=", "1"),
            new QFilter("businessstatus", "=", "1"), new QFilter("iscurrentversion", "=", "1")});
    }

    /** The position of a relation: its position, else its standard position, else its job; empty when none. */
    public String getMainPosPosition(DynamicObject mainPos) {
        for (String key : new String[]{"position", "stdposition", "job"}) {
            DynamicObject o = mainPos.getDynamicObject(key);
            if (o != null) {
                return o.getString("name");
            }
        }
        return "";
    }
}
