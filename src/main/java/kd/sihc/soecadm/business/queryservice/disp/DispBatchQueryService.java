package kd.sihc.soecadm.business.queryservice.disp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.disp.service.DispBatchDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * Reads the dispatch batches (soecadm_dispbatch).
 */
public class DispBatchQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    /** The batch with its rows; null when it is not stored. */
    public DynamicObject queryDispBatchById(long dispBatchId) {
        return HELPER.loadSingle(dispBatchId);
    }

    public DynamicObject[] queryDispBatchByIds(List<Long> dispBatchIds) {
        return ServiceFactory.getService(DispBatchDomainService.class).queryDispBatchByIds(dispBatchIds);
    }

    /** The header of the batch: number, dates and template; null when it is not stored. */
    public DynamicObject queryDispBaseInfoBatchById(Long dispBatchId) {
        return HELPER.queryOne("id, dispbatchnumber, dispbatchdate, dispdate, dispbattemplate",
            new QFilter[]{new QFilter("id", "=", dispBatchId)});
    }
}
