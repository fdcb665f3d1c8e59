package kd.sdk.sihc.soecadm.business.servicehelper;

/**
 * The SDK's entry to the application's services: the same instances the application hands out.
 */
public class ServiceFactory {
    public static <T> T getService(Class<T> clazz) {
        return kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(clazz);
    }
}
