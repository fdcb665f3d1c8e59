package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * The job grades and levels that may be picked: those of the job of the chosen position, standard
 * position or job (on the registration's current appointment row, or on the transfer form).
 */
public class JobSelectDomainService {
    public static void handleJobLevelF7SelectEvt(IFormView view, BeforeF7SelectEvent event) {
        if (getJob(view) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getJobLevelF7Range(view)));
        }
    }

    public static void handleJobGradeF7SelectEvt(IFormView view, BeforeF7SelectEvent event) {
        if (getJob(view) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getJobGradeF7Range(view)));
        }
    }

    public static List<Long> getJobLevelF7Range(IFormView view) {
        return range(getJob(view), "joblevels");
    }

    public static List<Long> getJobGradeF7Range(IFormView view) {
        return range(getJob(view), "jobgrades");
    }

    private static List<Long> range(DynamicObject job, String key) {
        if (job == null || !job.containsProperty(key)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = job.getDynamicObjectCollection(key);
        return rows.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /** The job behind the chosen job, position or standard position; null when none is chosen. */
    private static DynamicObject getJob(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject row = model.getDataEntity();
        String prefix = "p";
        if (model.getDataEntityType().findProperty("aentryentity") != null) {
            int index = model.getEntryCurrentRowIndex("aentryentity");
            DynamicObjectCollection entry = model.getEntryEntity("aentryentity");
            if (index < 0 || index >= entry.size()) {
                return null;
            }
            row = entry.get(index);
            prefix = "a";
        }
        DynamicObject job = row.getDynamicObject(prefix + "job");
        String[] holders = {prefix + "position", "a".equals(prefix) ? "astposition" : "pstposition"};
        for (String holder : holders) {
            DynamicObject position = row.getDynamicObject(holder);
            if (job == null && position != null && position.containsProperty("job")) {
                job = position.getDynamicObject("job");
            }
        }
        return job;
    }
}
