// Stand-in for the platform interface kd.bos.service.DispatchService: calls a service of another application by name.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryQualifiedPrefix, String serviceName, String methodName, Object... params);
}
