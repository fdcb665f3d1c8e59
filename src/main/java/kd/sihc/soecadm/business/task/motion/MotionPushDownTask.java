/*
 * Pushes bills down along a mapping as a realtime scheduled job. dispatchRuleTask packs the map
 * number and bill ids into the job parameters and dispatches a job whose task class is this same
 * class. The scheduler then calls execute, which resolves the map's source entity and handles each
 * id in turn. For each id it loads the bill, asks the map-relation service for the target objects
 * by bill number, and inserts each object list under its target form. Both service fields are
 * static instances shared by all task runs.
 */
package kd.sihc.soecadm.business.task.motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;
import kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;

/**
 * Pushes pre-approval bills down along a map as a background job: the map's target objects are written.
 */
public class MotionPushDownTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(MotionPushDownTask.class);

    private static final IMapRelService MAP_REL_SERVICE = new MapRelServiceImpl();

    private static final ICommonDomainService COMMON_DOMAIN_SERVICE = new CommonDomainServiceImpl();

    /** Dispatches the job that pushes down the given bill, or else the bills of the given ids of the map's source. */
    public void dispatchRuleTask(String mapNum, List<Object> billIds, DynamicObject bill) {
        List<Object> ids = new ArrayList<>();
        // A given bill takes precedence and billIds is then ignored. When both are null, the job
        // is still dispatched with an empty id list and does nothing.
        if (bill != null) {
            ids.add(bill.getPkValue());
        } else if (billIds != null) {
            ids.addAll(billIds);
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("mapNum", mapNum);
        params.put("billIds", ids);
        JobInfo jobInfo = new JobInfo();
        // A fresh random id per dispatch, so repeated calls for the same map create separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setJobType(JobType.REALTIME);
        // The job name carries the map number, so jobs for different maps can be told apart.
        jobInfo.setName("MotionPushDownTask-" + mapNum);
        jobInfo.setTaskClassname(MotionPushDownTask.class.getName());
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String mapNum = (String) params.get("mapNum");
        String source = MapNumEnum.of(mapNum).getSource();
        for (Object billId : (List<Object>) params.get("billIds")) {
            pushDown(mapNum, source, billId);
        }
    }

    private void pushDown(String mapNum, String source, Object billId) {
        DynamicObject bill = new HRBaseServiceHelper(source).loadDynamicObject(new QFilter("id", "=", billId));
        // A missing bill is only logged and skipped, so the remaining ids are still pushed.
        if (bill == null) {
            LOG.info("MotionPushDownTask: no bill {} of {}", billId, source);
            return;
        }
        ResponseDTO<MapRelHandleResVal> response = MAP_REL_SERVICE.getMappingObjList(mapNum, bill.getString("billno"));
        // When the mapping fails, only its message is logged and nothing is inserted for this
        // bill; the loop continues with the next id.
        if (!response.getSuccess()) {
            LOG.info("MotionPushDownTask: {}", response.getMessage());
            return;
        }
        for (Pair<String, List<DynamicObject>> pair : response.getResult().getTgtFormObjPairList()) {
            // In each pair, the String names the target form and the list holds the objects
            // inserted into it.
            COMMON_DOMAIN_SERVICE.insertDynamicObject(pair.getRight(), pair.getLeft());
        }
    }
}
