/*
 * Immutable holder of a collaboration bill's id and the earliest and latest effect dates it may
 * take. The constructor checks nothing, so either bound may be null.
 */
package kd.sihc.soecadm.business.domain.appremcoll.bo;

import java.util.Date;

/**
 * 任免协作单实际生效日期可选的区间
 */
public class AppRemCollEffectDateRange {
    private final Long appRemCollId;
    private final Date minDate;
    private final Date maxDate;

    public AppRemCollEffectDateRange(Long appRemCollId, Date minDate, Date maxDate) {
        this.appRemCollId = appRemCollId;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public Long getAppRemCollId() {
        return appRemCollId;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
