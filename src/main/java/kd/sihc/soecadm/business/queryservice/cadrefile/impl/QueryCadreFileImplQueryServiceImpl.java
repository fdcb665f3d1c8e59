/*
 * Implements the cadre file query contract by reading two person-keyed entities: cadre files (id
 * and person) and their non-time-series properties (id, person and birthday). Each call creates a
 * new helper and wraps the query result array as a list.
 */
package kd.sihc.soecadm.business.queryservice.cadrefile.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;

/**
 * 干部档案查询服务：干部档案（soebs_cadrefile）及其非时序信息（soebs_cadfilenontsprop）
 */
public class QueryCadreFileImplQueryServiceImpl implements IQueryCadreFileQueryService {

    @Override
    public List<DynamicObject> getCadreFileListByPersonId(long personId) {
        // Arrays.asList returns a fixed-size view of the array, so callers cannot add or remove
        // entries.
        return Arrays.asList(new HRBaseServiceHelper("soebs_cadrefile")
                .query("id,person", new QFilter[]{new QFilter("person", "=", personId)}));
    }

    @Override
    public List<DynamicObject> getCadFileNonTsPropByPersonId(long personId) {
        // birthday is the only field read here besides id and person.
        return Arrays.asList(new HRBaseServiceHelper("soebs_cadfilenontsprop")
                .query("id,person,birthday", new QFilter[]{new QFilter("person", "=", personId)}));
    }
}
