/*
 * Keeps the appointment and removal tracking groups stored in soecadm_appremtrack. One shared
 * instance reads the groups sorted by trackseq, replaces them all at once, and reshapes them into
 * maps for the track view. Saving first deletes the stored rows with a non-zero id and then
 * inserts the given rows, numbering them from 1. getStructuralTrackObj reads through
 * getTrackObjects, so the view shows groups in that same saved order.
 */
package kd.sihc.soecadm.business.domain.appremtrack.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免跟踪配置：跟踪分组（名称）及每组关联的活动单据（表单）
 */
public class AppRemTrackConfigService {
    private static final String ENTITY = "soecadm_appremtrack";

    /**
     * Shared single instance; its helper is bound to ENTITY for every query.
     */
    private static final AppRemTrackConfigService INSTANCE = new AppRemTrackConfigService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public static AppRemTrackConfigService getInstance() {
        return INSTANCE;
    }

    /** The stored track groups in their order. */
    public DynamicObject[] getTrackObjects() {
        // No filter is applied, so every stored group comes back, ordered by trackseq.
        return helper.query("trackname,association,trackseq", new QFilter[0], "trackseq");
    }

    /** Replaces the stored track groups with the given rows (trackname, association), in their order. */
    public void saveTrackObjects(DynamicObjectCollection rows) {
        // Clearing first means a group left out of rows is dropped rather than kept beside the new
        // ones.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "!=", 0L)});
        List<DynamicObject> tracks = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject track = helper.generateEmptyDynamicObject();
            track.set("trackname", rows.get(i).get("trackname"));
            // Only the referenced form ids (fbasedataid_id) of each association row are carried
            // over, collected into an array.
            track.set("association", rows.get(i).getDynamicObjectCollection("association").stream()
                    .map(row -> row.get("fbasedataid_id")).toArray());
            // Sequence is 1-based by position, so the third row gets trackseq 3, which
            // getTrackObjects sorts on.
            track.set("trackseq", i + 1);
            tracks.add(track);
        }
        SaveServiceHelper.save(tracks.toArray(new DynamicObject[0]));
    }

    /**
     * The track groups as the track view shows them: trackname and activityentry, the list of the
     * group's activities (activityname, activityident: the form number).
     */
    public List<Map<String, Object>> getStructuralTrackObj() {
        List<Map<String, Object>> groups = new ArrayList<>(16);
        // Groups arrive in trackseq order, so the resulting list keeps the order in which they
        // were saved.
        for (DynamicObject track : getTrackObjects()) {
            List<Map<String, String>> activities = new ArrayList<>(16);
            for (DynamicObject row : track.getDynamicObjectCollection("association")) {
                DynamicObject form = row.getDynamicObject("fbasedataid");
                Map<String, String> activity = new HashMap<>(4);
                activity.put("activityname", form.getString("name"));
                activity.put("activityident", form.getString("number"));
                activities.add(activity);
            }
            Map<String, Object> group = new HashMap<>(4);
            group.put("trackname", track.getString("trackname"));
            group.put("activityentry", activities);
            groups.add(group);
        }
        return groups;
    }
}
