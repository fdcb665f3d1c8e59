// Stand-in for the platform class kd.bos.service.lookup.ServiceLookup: finds the dispatch service of an application; calls go to the stand-in HR services.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class ServiceLookup {
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        DispatchService service = (factory, serviceName, methodName, params) ->
            HRMServiceHelper.invokeHRMPService(appId, serviceName, methodName, params);
        return (T) service;
    }
}
