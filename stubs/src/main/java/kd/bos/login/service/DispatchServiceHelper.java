// Stand-in for the Kingdee platform's calls into its own services; the stand-in answers FormService.getAppId from the metadata.
package kd.bos.login.service;

import kd.bos.stub.Meta;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "getAppId".equals(methodName)) {
            Meta.Form form = Meta.find((String) args[0]);
            return form == null ? null : form.appId;
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
