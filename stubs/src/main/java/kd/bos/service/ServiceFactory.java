// Stand-in for the Kingdee platform's service factory: the coding-rule service hands on to CodeRuleServiceHelper.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return (ICodeRuleService) CodeRuleServiceHelper::getNumber;
        }
        throw new UnsupportedOperationException("the service " + serviceClass.getName() + " is not in the stand-in yet");
    }
}
