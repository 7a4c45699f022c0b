/*
 * Answers two environment checks: whether the ricc initial configuration has been set, and whether
 * a user, the current one by default, is an administrator.
 */
package kd.sys.ricc.mservice.impl;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.SysParaUtil;

public class RiccSysCheckServiceImpl {

    public boolean WhetherToSetParameters() {
        return SysParaUtil.getInitConfig() != null;
    }

    public boolean isAdministrator() {
        return isAdministrator(UserServiceHelper.getCurrentUserId());
    }

    public boolean isAdministrator(long userId) {
        return PermissionServiceHelper.isAdminUser(userId);
    }
}
