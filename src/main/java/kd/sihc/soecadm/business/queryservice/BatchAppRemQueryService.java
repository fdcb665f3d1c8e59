/*
 * Looks up batch registrations by bill number, for one number or for a collection, and reads only
 * id, billno and status.
 */
package kd.sihc.soecadm.business.queryservice;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads batch registrations (soecadm_batchapprem).
 */
public class BatchAppRemQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_batchapprem");

    public DynamicObject[] queryByBillNo(Collection<String> billNos) {
        // One "in" query covers the whole collection; numbers with no stored bill yield no row.
        return HELPER.query("id,billno,status", new QFilter[]{new QFilter("billno", "in", billNos)});
    }

    public DynamicObject queryByBillNo(String billNo) {
        // Reads the same three fields as the collection variant, for a single bill number.
        return HELPER.queryOne("id,billno,status", new QFilter[]{new QFilter("billno", "=", billNo)});
    }
}
