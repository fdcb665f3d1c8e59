// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: which basedata an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** Basedata created by the org, or all of it when the entity keeps no creating org. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        if (Metadata.form(entityId).getType().findProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return new QFilter("id", "!=", 0L);
    }
}
