/** Stand-in for the Kingdee Cosmic platform: dispatches micro-service calls to the stand-in services. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.servicehelper.basedata.MasterDataStandardService;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only these two service methods are answered here and any other throws, where the
        // platform dispatches the call to the named service.
        if ("IMasterDataStandardService".equals(serviceName) && "getGroupStandardByOrgs".equals(methodName)) {
            return MasterDataStandardService.getGroupStandardByOrgs((String) params[0], (List<Long>) params[1]);
        }
        if ("IMasterDataStandardService".equals(serviceName) && "getGroupByOrgs".equals(methodName)) {
            return MasterDataStandardService.getGroupByOrgs((String) params[0], (List<Long>) params[1], params[2]);
        }
        throw new UnsupportedOperationException("No stand-in for service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
