// Stand-in for the Kingdee platform's permission service: administrators are the users marked isadmin in bos_user; function permissions are granted unless a business role of the user disables them.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("isadmin");
    }

    /**
     * whether a user has a permission item of a form: the stand-in grants every function permission, except those that a
     * business role assigned to the user (perm_userbizrole) disables in its bizroledisperm rows for that form
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", entityNum).toArray());
        if (formMeta == null) {
            return true;
        }
        String formId = formMeta.getString("id");
        for (DynamicObject userRole : BusinessDataServiceHelper.load("perm_userbizrole", "bizrole",
                new QFilter("user", "=", userId).toArray())) {
            DynamicObject role = userRole.getDynamicObject("bizrole");
            if (role == null) {
                continue;
            }
            for (DynamicObject row : role.getDynamicObjectCollection("bizroledisperm")) {
                if (formId.equals(row.getString("entitytype")) && String.valueOf(permItemId).equals(row.getString("permitem"))) {
                    return false;
                }
            }
        }
        return true;
    }
}
