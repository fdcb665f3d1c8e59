/*
 * Reads the enabled work-record tabs in tabseq order and groups them by their tabgroup, turning
 * each tab into a TabEntity. Each group is returned as a map holding the group name and its tab
 * list.
 */
package kd.sihc.soecadm.business.domain.appremrec.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.dto.TabEntity;

/**
 * The tabs of the work record (soecadm_rectab): first-level groups in order, each with its second-level tabs.
 */
public class AppRemRecTabService {
    private AppRemRecTabService() {
    }

    /** The groups as "trackname" and "activityentry" (the group's TabEntity list), by the tabs' sequence. */
    public static List<Map<String, Object>> getReportTabs() {
        DynamicObject[] tabs = new HRBaseServiceHelper("soecadm_rectab").query("", new QFilter[]{
            new QFilter("enable", "=", "1")}, "tabseq");
        // The linked map keeps groups in the order their first tab appears, so tabs A (g1), B
        // (g2), C (g1) give g1 [A, C] and then g2 [B].
        Map<String, List<TabEntity>> groups = new LinkedHashMap<>(16);
        for (DynamicObject tab : tabs) {
            TabEntity entity = new TabEntity();
            entity.setNumber(tab.getString("number"));
            entity.setTabName(tab.getString("name"));
            entity.setActivityId(tab.getLong("activity.id"));
            entity.setActivityPage(tab.getString("activitypage"));
            // A tab with no group goes under a null key, which the linked map accepts as a group
            // of its own.
            groups.computeIfAbsent(tab.getString("tabgroup"), k -> new ArrayList<>(10)).add(entity);
        }
        List<Map<String, Object>> result = new ArrayList<>(groups.size());
        groups.forEach((name, entities) -> {
            Map<String, Object> group = new LinkedHashMap<>(4);
            group.put("trackname", name);
            group.put("activityentry", entities);
            result.add(group);
        });
        return result;
    }
}
