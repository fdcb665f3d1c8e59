// Stand-in for the platform class kd.bos.entity.AppMetadataCache: the applications by number; here an app's id is its number.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
