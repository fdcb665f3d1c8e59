// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: calls another application's micro-service: kd.<cloud>.<app>.mservice.<Service without I>Impl.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        String bare = serviceName.matches("I[A-Z].*") ? serviceName.substring(1) : serviceName;
        String cls = "kd." + cloudId + "." + appId + ".mservice." + bare + "Impl";
        try {
            Object service = Class.forName(cls).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("No method " + methodName + " in " + cls);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + cls + "." + methodName, e);
        }
    }
}
