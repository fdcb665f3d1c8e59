package kd.sihc.soecadm.business.domain.repository.permission;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The current user's permissions in this application.
 */
public class PermissionRepository {
    private static final PermissionRepository INSTANCE = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }

    /** Whether the current user holds the permission item on the entity. */
    public boolean checkOperatePermission(String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            AppMetadataCache.getAppInfo("soecadm").getId(), entityNumber, permItemId);
    }
}
