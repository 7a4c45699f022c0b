// Stand-in for the Kingdee platform's service factory: the coding-rule service hands on to CodeRuleServiceHelper, the permission service to PermissionServiceHelper.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    /**
     * Only the coding-rule and permission services exist here; any other class throws, unlike the
     * platform's factory.
     */
    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return (ICodeRuleService) CodeRuleServiceHelper::getNumber;
        }
        if (serviceClass == kd.bos.permission.api.PermissionService.class) {
            // 管理员拥有全部权限，其他用户按业务角色的禁用权限判断
            return (kd.bos.permission.api.PermissionService) (userId, appId, entityNum, permItemId) -> PermissionServiceHelper.isAdminUser(userId)
                    || PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
        }
        throw new UnsupportedOperationException("the service " + serviceClass.getName() + " is not in the stand-in yet");
    }
}
