package kd.sys.ricc.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 权限工具类
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * 打开表单前校验当前用户是否为管理员，不是管理员则取消打开
     *
     * @param e 打开表单前事件参数
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            // 当前用户不是管理员，不能使用管理员功能。
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermissionUtil_0",
                    "sys-ricc-platform", new Object[0]));
        }
    }
}
