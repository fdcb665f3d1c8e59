/*
 * Reads and writes soecadm_appremcoll bills through one shared instance: loads by ids, saves or
 * updates arrays, and finds a person's other bills. queryLastFinishedEffectDate builds on
 * queryByPerson to get the latest effect date among bills with status "1".
 */
package kd.sihc.soecadm.business.domain.repository.appremcoll;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免协作单的读写
 */
public class AppRemCollRepository {
    public static final String ENTITY = "soecadm_appremcoll";

    /**
     * The class has no instance fields, so the one instance carries no state between callers.
     */
    private static final AppRemCollRepository INSTANCE = new AppRemCollRepository();

    public static AppRemCollRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        // Loads the bills with an in filter over the given ids.
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
    }

    public DynamicObject[] queryByAppRemCollId(List<Long> ids) {
        // Turns the list into an array only to reuse loadDynamicObjectArray.
        return loadDynamicObjectArray(ids.toArray());
    }

    public void saveOne(DynamicObject appRemColl) {
        SaveServiceHelper.save(new DynamicObject[] {appRemColl});
    }

    public void save(DynamicObject[] appRemColls) {
        SaveServiceHelper.save(appRemColls);
    }

    public void update(DynamicObject[] appRemColls) {
        SaveServiceHelper.update(appRemColls);
    }

    /** The person's collaboration bills other than the given one. */
    public DynamicObject[] queryByPerson(long personId, long excludeId) {
        // Only the listed fields are read, so the returned objects carry just id, type,
        // ismainpost, effectdate and status.
        return new HRBaseServiceHelper(ENTITY).query("id,type,ismainpost,effectdate,status",
                new QFilter[] {new QFilter("appremper", "=", personId), new QFilter("id", "!=", excludeId)});
    }

    /** The latest effect date of the person's finished collaboration bills other than the given one, or null. */
    public Date queryLastFinishedEffectDate(Long personId, Long excludeId) {
        Date last = null;
        // A null or zero person id returns null without a query.
        if (personId == null || personId == 0L) {
            return null;
        }
        // A null excludeId becomes 0L, so only a bill with id 0 would be left out.
        for (DynamicObject coll : queryByPerson(personId, excludeId == null ? 0L : excludeId)) {
            Date date = coll.getDate("effectdate");
            // Keeps a date only for bills with status "1" and a non-null date. For example, three
            // such bills dated on days 1, 5 and 3 end with day 5, and a bill with another status
            // is ignored whatever its date.
            if ("1".equals(coll.getString("status")) && date != null && (last == null || date.after(last))) {
                last = date;
            }
        }
        return last;
    }
}
