package kd.sihc.soecadm.business.task.motion;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;
import kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;

/**
 * Pushes pre-approval bills down along a map in the background: the map's target objects are written.
 */
public class MotionPushDownTask {
    private static final Log LOG = LogFactory.getLog(MotionPushDownTask.class);

    private static final IMapRelService MAP_REL_SERVICE = new MapRelServiceImpl();

    private static final ICommonDomainService COMMON_DOMAIN_SERVICE = new CommonDomainServiceImpl();

    /** Pushes down the given bill, or else the bills of the given ids of the map's source form. */
    public void dispatchRuleTask(String mapNum, List<Object> billIds, DynamicObject bill) {
        String source = MapNumEnum.of(mapNum).getSource();
        List<Object> ids = new ArrayList<>();
        if (bill != null) {
            ids.add(bill.getPkValue());
        } else if (billIds != null) {
            ids.addAll(billIds);
        }
        ThreadPools.executeOnce("MotionPushDownTask-" + mapNum, () -> ids.forEach(id -> pushDown(mapNum, source, id)));
    }

    private void pushDown(String mapNum, String source, Object billId) {
        DynamicObject bill = new HRBaseServiceHelper(source).loadDynamicObject(new QFilter("id", "=", billId));
        if (bill == null) {
            LOG.info("MotionPushDownTask: no bill {} of {}", billId, source);
            return;
        }
        ResponseDTO<MapRelHandleResVal> response = MAP_REL_SERVICE.getMappingObjList(mapNum, bill.getString("billno"));
        if (!response.getSuccess()) {
            LOG.info("MotionPushDownTask: {}", response.getMessage());
            return;
        }
        for (Pair<String, List<DynamicObject>> pair : response.getResult().getTgtFormObjPairList()) {
            COMMON_DOMAIN_SERVICE.insertDynamicObject(pair.getRight(), pair.getLeft());
        }
    }
}
