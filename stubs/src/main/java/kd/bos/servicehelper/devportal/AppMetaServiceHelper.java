// Stand-in for the platform class kd.bos.servicehelper.devportal.AppMetaServiceHelper: loads and saves application metadata kept as bos_devportal_bizapp in the store.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class AppMetaServiceHelper {
    private static final String ENTITY = "bos_devportal_bizapp";

    /** The app of the given number. */
    public static AppMetadata loadAppMetadataFromCacheById(String appNumber, boolean loadMenus) {
        List<DynamicObject> apps = Query.load(ENTITY, new QFilter[] {new QFilter("number", "=", appNumber)}, null);
        return apps.isEmpty() ? null : new AppMetadata(apps.get(0));
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        DynamicObject app = appId == null ? null : Store.load(ENTITY, appId);
        return app == null ? null : new AppMetadata(app);
    }

    public static Map<String, Object> save(AppMetadata appMetadata) {
        // Saving always reports success here, with no checks on the metadata.
        Store.save(appMetadata.toStored());
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
