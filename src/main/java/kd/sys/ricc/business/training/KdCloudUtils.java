/*
 * Looks up the bindings between platform users and cloud accounts, stored in
 * bos_cloud_user_relation records. Single-user helpers go through ICloudUserRelationService and
 * read only the first binding returned. Bulk helpers load rows directly with
 * BusinessDataServiceHelper and skip rows whose uid is empty. Nothing is cached or shared between
 * calls, so each call runs its own query.
 */
package kd.sys.ricc.business.training;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.sysint.servicehelper.service.ICloudUserRelationService;
import kd.bos.sysint.servicehelper.service.impl.CloudUserRelationServiceImpl;
import kd.bos.util.StringUtils;

/**
 * 公共查询工具类
 */
public class KdCloudUtils {

    /**
     * 获取当前用户的 uid
     *
     * @return uid
     */
    public static String getCurKdCloudUId() {
        // Delegates to getKdCloudUId, so a current user with no binding gets an empty string
        // rather than null.
        Long userId = UserServiceHelper.getCurrentUserId();
        return getKdCloudUId(userId);
    }

    /**
     * 获取用户 uid
     *
     * @param userId 用户id
     * @return uid
     */
    public static String getKdCloudUId(Long userId) {
        // The empty-string fallback applies only when no binding record exists; a found record
        // returns its uid value as stored.
        return getKdCloudField(userId, "uid", () -> "");
    }

    /**
     * 获取绑定信息
     *
     * @param userId 用户ID
     * @return Dy
     */
    public static DynamicObject getKdCloudInfo(Long userId) {
        // A new service instance is created on every call, so repeated calls repeat the lookup.
        ICloudUserRelationService cloudUserRelationService = new CloudUserRelationServiceImpl();
        DynamicObject[] data = cloudUserRelationService.getCloudUserRelation(userId);

        // Null or empty results both map to null, and with several bindings only the first is
        // used.
        return (null == data || data.length <= 0) ? null : data[0];
    }

    /**
     * 获取绑定字段信息
     *
     * @param userId   用户ID
     * @param field    字段名
     * @param supplier 无绑定信息时的返回值
     * @return obj
     */
    public static <T> T getKdCloudField(Long userId, String field, Supplier<T> supplier) {
        ICloudUserRelationService cloudUserRelationService = new CloudUserRelationServiceImpl();
        DynamicObject[] data = cloudUserRelationService.getCloudUserRelation(userId);

        // The field value is cast to T without a check, so the caller's chosen T must match what
        // the record holds.
        return (null == data || data.length <= 0) ? supplier.get() : (T) data[0].get(field);
    }

    /**
     * 获取绑定的用户信息id
     * <p>
     * 过滤了用户服务云账号绑定时针对uid的映射
     */
    public static List<Long> getBindingCloudUserIds() {
        List<Long> cloudUserIds = new ArrayList<>(16);
        // A null filter loads every relation row, so the cost grows with the whole binding table.
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_cloud_user_relation", "user, uid", null);
        for (DynamicObject datum : data) {
            String uid = datum.getString("uid");
            // Rows without a uid are left out, and ids are not deduplicated, so a user with
            // several bound rows appears more than once.
            if (StringUtils.isEmpty(uid)) {
                continue;
            }
            DynamicObject user = datum.getDynamicObject("user");
            if (null != user) {
                cloudUserIds.add(user.getLong("id"));
            }
        }
        return cloudUserIds;
    }

    /**
     * 获取用户绑定的云用户UId
     *
     * @param userIds 用户ID
     */
    public static <T> List<String> getBindingCloudUserUIds(Collection<T> userIds) {
        List<String> cloudUserUIds = new ArrayList<>(16);
        // Only rows whose user is in userIds are loaded; the result follows load order and keeps
        // duplicates, and ids with no binding simply contribute nothing.
        QFilter qFilter = new QFilter("user", "in", userIds);
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_cloud_user_relation", "user, uid", qFilter.toArray());
        for (DynamicObject datum : data) {
            String uid = datum.getString("uid");
            if (StringUtils.isEmpty(uid)) {
                continue;
            }
            cloudUserUIds.add(uid);
        }
        return cloudUserUIds;
    }

    /**
     * 查询服务云绑定信息
     *
     * @param uIds UID列表
     * @return Dy
     */
    public static DynamicObject[] getKdCloudUserRelation(List<String> uIds) {
        // Returns the raw records, including identity, for uid values in uIds; no rows are skipped
        // here.
        QFilter qFilter = new QFilter("uid", "in", uIds);
        return BusinessDataServiceHelper.load("bos_cloud_user_relation", "user, uid, identity", qFilter.toArray());
    }

}
