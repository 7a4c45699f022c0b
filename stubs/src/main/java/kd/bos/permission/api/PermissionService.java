// Stand-in for the Kingdee platform's permission service.
package kd.bos.permission.api;

public interface PermissionService {

    /** whether the user has a permission item of a form */
    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);
}
