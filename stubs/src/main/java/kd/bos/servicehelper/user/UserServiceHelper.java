// Stand-in for the Kingdee platform's user service: the current user and the users' main departments and names from bos_user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** the current user (bos_user) */
    public static kd.bos.dataentity.entity.DynamicObject getCurrentUser(String selectProperties) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(getCurrentUserId(), "bos_user");
    }

    /** user id to main department id (the department of the user's job that is not a part-time one), for the users that have one */
    public static java.util.List<java.util.Map<Long, Long>> getUserMainOrgId(java.util.List<Long> userIds) {
        java.util.List<java.util.Map<Long, Long>> result = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject user : kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_user", "entryentity",
                new kd.bos.orm.query.QFilter("id", "in", userIds).toArray())) {
            for (kd.bos.dataentity.entity.DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob") && job.getLong("dpt_id") != 0L) {
                    java.util.Map<Long, Long> one = new java.util.HashMap<>(2);
                    one.put(user.getLong("id"), job.getLong("dpt_id"));
                    result.add(one);
                    break;
                }
            }
        }
        return result;
    }

    /** id, number and name of each user found */
    public static java.util.List<java.util.Map<String, Object>> getUserInfoByID(java.util.List<Long> userIds) {
        java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject user : kd.bos.servicehelper.QueryServiceHelper.query("bos_user", "id, number, name",
                new kd.bos.orm.query.QFilter("id", "in", userIds).toArray())) {
            java.util.Map<String, Object> info = new java.util.HashMap<>(4);
            info.put("id", user.getLong("id"));
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
            result.add(info);
        }
        return result;
    }
}
