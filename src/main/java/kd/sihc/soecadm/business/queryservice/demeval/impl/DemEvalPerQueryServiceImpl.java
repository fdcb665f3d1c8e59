package kd.sihc.soecadm.business.queryservice.demeval.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

public class DemEvalPerQueryServiceImpl implements IDemEvalPerQueryService {
    private static final HRBaseServiceHelper DEMEVALPER_HELPER = new HRBaseServiceHelper(DemEvalConstants.DEMEVALPER);

    /** The latest evaluated-person record of an appointment and removal registration. */
    @Override
    public DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId) {
        DynamicObject[] pers = DEMEVALPER_HELPER.loadDynamicObjectArray(new QFilter("appremregid", "=", appRemRegId));
        return pers.length == 0 ? null : pers[pers.length - 1];
    }

    /** The persons in the order of the given ids; ids with no record are left out. */
    @Override
    public List<DynamicObject> getDemEvalPerByIdList(List<Long> demEvalPerIdList) {
        Map<Object, DynamicObject> byId = Arrays.stream(
                DEMEVALPER_HELPER.loadDynamicObjectArray(new QFilter("id", "in", demEvalPerIdList)))
            .collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
        List<DynamicObject> pers = new ArrayList<>(demEvalPerIdList.size());
        for (Long id : demEvalPerIdList) {
            if (byId.containsKey(id)) {
                pers.add(byId.get(id));
            }
        }
        return pers;
    }

    /** The employment (depemp) the appointed or removed person holds, or 0 when none is kept. */
    @Override
    public Long getDepEmpIdByAppRemPer(DynamicObject appRemPer) {
        if (appRemPer == null || appRemPer.getDynamicObject("depemp") == null) {
            return 0L;
        }
        return appRemPer.getLong("depemp.id");
    }
}
