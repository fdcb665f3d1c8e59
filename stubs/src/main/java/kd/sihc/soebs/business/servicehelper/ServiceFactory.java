// Stand-in for the product-layer class kd.sihc.soebs.business.servicehelper.ServiceFactory: hands out services, one instance each (FooImpl/FooServiceImpl for an interface).
package kd.sihc.soebs.business.servicehelper;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) SERVICES.computeIfAbsent(clazz, ServiceFactory::create);
    }

    private static Object create(Class<?> clazz) {
        try {
            return implementation(clazz).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service for " + clazz.getName(), e);
        }
    }

    private static Class<?> implementation(Class<?> clazz) throws ClassNotFoundException {
        if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
            return clazz;
        }
        String pkg = clazz.getPackage().getName();
        String name = clazz.getSimpleName();
        String bare = name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))
            ? name.substring(1) : name;
        for (String candidate : new String[] {pkg + ".impl." + name + "Impl", pkg + "." + name + "Impl",
            pkg + ".impl." + bare + "Impl", pkg + "." + bare + "Impl"}) {
            try {
                Class<?> impl = Class.forName(candidate);
                if (clazz.isAssignableFrom(impl)) {
                    return impl;
                }
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        throw new ClassNotFoundException("No implementation of " + clazz.getName());
    }
}
