package kd.sihc.soecadm.business.application.service.appremcoll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.appremcoll.bo.AppRemCollEffectDateRange;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;

/**
 * Collaboration on registrations (soecadm_appremcoll).
 */
public class AppRemCollApplicationServiceImpl implements AppRemCollApplicationService {
    /**
     * The latest finish time of the full-time, probation-exempt collaborations of the given
     * registrations; null when none has finished.
     */
    public Date latestFullTimeExemptCollFinishTime(List<Long> appRemRegIds) {
        DynamicObject[] colls = new HRBaseServiceHelper("soecadm_appremcoll").query("finishtime", new QFilter[]{
            new QFilter("appremreg", "in", appRemRegIds), new QFilter("isfulltimeexempt", "=", "1"),
            QFilter.isNotNull("finishtime")});
        Date latest = null;
        for (DynamicObject coll : colls) {
            Date finish = coll.getDate("finishtime");
            if (latest == null || finish.after(latest)) {
                latest = finish;
            }
        }
        return latest;
    }

    /**
     * The effect date may not be earlier than the latest effect date of the person's finished
     * collaboration bills; there is no upper bound.
     */
    @Override
    public List<AppRemCollEffectDateRange> getEffectDateRange(DynamicObject[] appRemColls) {
        List<AppRemCollEffectDateRange> ranges = new ArrayList<>(appRemColls.length);
        for (DynamicObject coll : appRemColls) {
            Date minDate = AppRemCollRepository.getInstance()
                    .queryLastFinishedEffectDate(coll.getLong("appremper.id"), coll.getLong("id"));
            ranges.add(new AppRemCollEffectDateRange(coll.getLong("id"), minDate, null));
        }
        return ranges;
    }

    /**
     * A removal from the main post needs a held post unless the person has an unfinished
     * appointment to a main post effective the same day.
     */
    @Override
    public Map<Long, Boolean> isNeedTempPosition(DynamicObject[] appRemColls) {
        Map<Long, Boolean> result = new HashMap<>(appRemColls.length);
        for (DynamicObject coll : appRemColls) {
            boolean need = AppRemTypeEnum.REMOVE.getNumber().equals(coll.getString("type"))
                    && "1".equals(coll.getString("ismainpost"));
            Date effectDate = coll.getDate("effectdate");
            for (DynamicObject other : need ? AppRemCollRepository.getInstance()
                    .queryByPerson(coll.getLong("appremper.id"), coll.getLong("id")) : new DynamicObject[0]) {
                if (AppRemTypeEnum.APPOINT.getNumber().equals(other.getString("type"))
                        && "1".equals(other.getString("ismainpost")) && "0".equals(other.getString("status"))
                        && effectDate != null && Objects.equals(effectDate, other.getDate("effectdate"))) {
                    need = false;
                }
            }
            result.put(coll.getLong("id"), need);
        }
        return result;
    }
}
