// Stand-in for the product-layer class kd.sihc.soebs.business.servicehelper.ServiceFactory: hands out services, one instance each, found as the application's factory finds them.
package kd.sihc.soebs.business.servicehelper;

public class ServiceFactory {
    public static <T> T getService(Class<T> clazz) {
        return kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(clazz);
    }
}
