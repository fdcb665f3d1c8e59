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

    /**
     * The job levels of a batch row's post: the job itself for pattern "2", else the job of the
     * position ("1") or standard position ("0").
     */
    public static List<Long> getJobLevelF7Range(String postPattern, DynamicObject post) {
        return range(jobOf(postPattern, post), "joblevels");
    }

    public static List<Long> getJobGradeF7Range(String postPattern, DynamicObject post) {
        return range(jobOf(postPattern, post), "jobgrades");
    }

    private static DynamicObject jobOf(String postPattern, DynamicObject post) {
        if (post == null || "2".equals(postPattern)) {
            return post;
        }
        return post.containsProperty("job") ? post.getDynamicObject("job") : null;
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
        if (model.getDataEntityType().getProperty("tjob") != null) {
            prefix = "t";
        }
        return jobOf(row, prefix);
    }

    /** The job of a row's prefix + job, or of its prefix + position / prefix + stposition. */
    private static DynamicObject jobOf(DynamicObject row, String prefix) {
        DynamicObject job = row.getDynamicObject(prefix + "job");
        String[] holders = {prefix + "position", prefix + "stposition"};
        for (String holder : holders) {
            DynamicObject position = row.getDynamicObject(holder);
            if (job == null && position != null && position.containsProperty("job")) {
                job = position.getDynamicObject("job");
            }
        }
        return job;
    }

    public static void handleCollJobLevelF7SelectEvt(IFormView view, int row, BeforeF7SelectEvent event) {
        if (getCollJob(view, row) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getCollJobLevelF7Range(view, row)));
        }
    }

    public static void handleCollJobGradeF7SelectEvt(IFormView view, int row, BeforeF7SelectEvent event) {
        if (getCollJob(view, row) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getCollJobGradeF7Range(view, row)));
        }
    }

    public static List<Long> getCollJobLevelF7Range(IFormView view, int row) {
        return range(getCollJob(view, row), "joblevels");
    }

    public static List<Long> getCollJobGradeF7Range(IFormView view, int row) {
        return range(getCollJob(view, row), "jobgrades");
    }

    /** The job chosen on a row of the target organization list (tentryentity) of a collaboration input page. */
    private static DynamicObject getCollJob(IFormView view, int row) {
        DynamicObject entryRow = view.getModel().getEntryRowEntity("tentryentity", row);
        return entryRow == null ? null : jobOf(entryRow, "t");
    }

    public static void handleJobLevelF7SelectEvt(IFormView view, int row, BeforeF7SelectEvent event) {
        if (getDispJob(view, row) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getJobLevelF7Range(view, row)));
        }
    }

    public static void handleJobGradeF7SelectEvt(IFormView view, int row, BeforeF7SelectEvent event) {
        if (getDispJob(view, row) != null) {
            event.addCustomQFilter(new QFilter("id", "in", getJobGradeF7Range(view, row)));
        }
    }

    public static List<Long> getJobLevelF7Range(IFormView view, int row) {
        return range(getDispJob(view, row), "joblevels");
    }

    public static List<Long> getJobGradeF7Range(IFormView view, int row) {
        return range(getDispJob(view, row), "jobgrades");
    }

    /**
     * The job chosen on a row of a dispatch form: the suspended post (suspendedjob/position/stposition) of the
     * succession arrangement, else the post (job/position/stposition) of the batch rows.
     */
    private static DynamicObject getDispJob(IFormView view, int row) {
        boolean suspend = view.getModel().getDataEntityType().findProperty("dispatchsuspend") != null;
        DynamicObject entryRow = view.getModel().getEntryRowEntity(suspend ? "dispatchsuspend" : "dispbatchapprem", row);
        return entryRow == null ? null : jobOf(entryRow, suspend ? "suspended" : "");
    }
}
