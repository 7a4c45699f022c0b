// Stand-in for the Kingdee platform's calls into its own services: FormService.getAppId from the metadata, server pages, the import service.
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

    /** a platform service of the app; the form service's batchInvokeAction drives the page with its plug-ins */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "batchInvokeAction".equals(methodName)) {
            return kd.bos.stub.ServerPages.invoke((String) args[0], (String) args[1]);
        }
        return invokeInApp(serviceName, methodName, args);
    }

    /** a platform service of the form's app */
    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... args) {
        // The form id is ignored here, while the platform routes the call to the service of the
        // form's app.
        return invokeInApp(serviceName, methodName, args);
    }

    /** the form service's getAppId and batchInvokeAction (actions on a server page), the import service's startImport */
    private static Object invokeInApp(String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "getAppId".equals(methodName)) {
            return invokeBOSService(serviceName, methodName, args);
        }
        if ("FormService".equals(serviceName) && "batchInvokeAction".equals(methodName)) {
            return kd.bos.stub.ServerPages.batchInvokeAction((String) args[0], (String) args[1]);
        }
        if ("importService".equals(serviceName) && "startImport".equals(methodName)) {
            kd.bos.stub.ImportEngine.startImport((String) args[0], String.valueOf(args[1]));
            return null;
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName + " is not in the stand-in yet");
    }
}
