// Stand-in for the Kingdee platform's permission service: administrators are the users marked isadmin in bos_user; function permissions are granted unless a business role of the user disables them; special data permissions are rows of perm_specialdataperm.
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    /** the platform's permission item of the view operation; other operation keys are taken as permission item ids */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private PermissionServiceHelper() {
    }

    /**
     * the filter of the data the current user may reach by an operation of a form: all data (the filter 1 = 1) for an
     * administrator and for a user with the function permission; only the data the user created when an enabled special data
     * permission (perm_specialdataperm) alone gives the user that operation; null, with the reason in message, otherwise
     */
    public static QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder message) {
        long userId = RequestContext.get().getCurrUserId();
        String permItem = "view".equals(operationKey) ? VIEW_PERM_ITEM : operationKey;
        if (isAdminUser(userId) || checkPermission(userId, appId, entityNum, permItem)) {
            return new QFilter("1", "=", 1);
        }
        QFilter special = new QFilter("entitytype", "=", entityNum).and("permitem", "=", operationKey).and("user", "=", userId);
        for (DynamicObject grant : QueryServiceHelper.query("perm_specialdataperm", "id,objenabled", special.toArray())) {
            if (grant.getBoolean("objenabled")) {
                return new QFilter("creator", "=", userId);
            }
        }
        message.append("没有").append(entityNum).append("的").append(operationKey).append("权限");
        return null;
    }

    /** the ids of the roles assigned to the user (perm_userrole) */
    public static java.util.Set<String> getRolesByUser(long userId) {
        java.util.Set<String> roles = new java.util.HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role", new QFilter("user", "=", userId).toArray())) {
            roles.add(row.getString("role"));
        }
        return roles;
    }

    /** the ids of the users the role is assigned to (perm_userrole) */
    public static java.util.List<Long> getUsersByRoleID(String roleId) {
        java.util.List<Long> users = new java.util.ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user", new QFilter("role", "=", roleId).toArray())) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    /** the stand-in knows one kind of administrator: the users marked isadmin */
    public static boolean isAdminUser(long userId, kd.bos.permission.model.AdminType adminType) {
        return isAdminUser(userId);
    }

    /** the stand-in reads permissions from the database each time: there is no permission cache to clear */
    public static void clearAllCache() {
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("isadmin");
    }

    /**
     * whether a user has a permission item of a form: the stand-in grants every function permission, except those that a
     * business role assigned to the user (perm_userbizrole) disables in its bizroledisperm rows for that form, which is
     * given by its number or by its id
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", entityNum).or("id", "=", entityNum).toArray());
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
