/*
 * Groups permission helpers for the implementation configuration center. Some answer questions
 * about the current user: the admin check, page permission and special data permissions.
 * getControlledAppList turns the controlled list into a nested map, and addUserToForbidRole
 * assigns a user to the two preset business roles loaded by getRiccBizRole. The
 * disabled-permission helpers edit a role's entry collection in memory: they add a page's
 * permission item for its own app and each app it is published to, skip duplicates, or remove all
 * rows of a page, and nothing in them saves the role.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 权限工具类
 */
public class PermissionUtil {

    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    private static final String ID = "id";

    private static final String NUMBER = "number";

    /**
     * 业务角色及其禁用权限分录
     */
    private static final String PERM_BUSIROLE = "perm_busirole";

    private static final String BIZ_ROLE_DIS_PERM = "bizroledisperm";

    /**
     * 禁用权限分录字段：应用、页面、权限项
     */
    private static final String DIS_BIZ_APP = "bizapp";

    private static final String DIS_ENTITY_TYPE = "entitytype";

    private static final String DIS_PERM_ITEM = "permitem";

    /**
     * 用户业务角色分配
     */
    private static final String PERM_USERBIZROLE = "perm_userbizrole";

    private static final String BIZ_ROLE = "bizrole";

    private static final String USER = "user";

    /**
     * 预置业务角色：禁用新增、禁用修改
     */
    private static final long DISABLE_ADD_ROLE_ID = 1407814994422136832L;

    private static final long DISABLE_EDIT_ROLE_ID = 1407809474541912064L;

    /**
     * 受控清单：应用、页面、权限项
     */
    private static final String RICC_APPCONTROLLEDLIST = "ricc_appcontrolledlist";

    private static final String APP = "app";

    private static final String PAGE = "page";

    private static final String PERM = "perm";

    /**
     * 业务对象发布到其他应用的发布信息：业务对象、发布的应用
     */
    private static final String BOS_BIZOBJ_PUBLISH_APP = "bos_bizobjpublishapp";

    private static final String BIZ_OBJ = "bizobj";

    private static final String PUBLISH_APP = "bizapp";

    private static final String SEPARATOR = ",";

    /**
     * 特殊数据权限：用户、页面、权限项
     */
    private static final String PERM_SPECIALDATAPERM = "perm_specialdataperm";

    private static final String SPECIAL_ENTITY_TYPE = "entitytype";

    private static final String SPECIAL_PERM_ITEM = "permitem";

    private PermissionUtil() {
    }

    /**
     * 打开表单前校验当前用户是否为管理员，不是管理员则取消打开
     *
     * @param e 打开表单前事件参数
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        // Cancelling the event stops the form from opening and shows the localized message
        // instead.
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            // 当前用户不是管理员，不能使用管理员功能。
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermissionUtil_0",
                    "sys-ricc-platform", new Object[0]));
        }
    }

    /**
     * 当前用户是否有页面的权限项
     *
     * @param formNumber 页面标识
     * @param permItemId 权限项
     * @return boolean 有权限返回true
     */
    public static boolean checkPagePermission(String formNumber, String permItemId) {
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter(NUMBER, "=", formNumber).toArray());
        // If the form is not found, the app id is null and is still passed to the permission
        // check.
        String appId = formMeta == null ? null : formMeta.getString("bizappid");
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, formNumber,
                permItemId);
    }

    /**
     * 查询页面权限项的特殊数据权限
     *
     * @param permItem 权限项（操作），如view
     * @param currentUserOnly 是否只查询授予当前用户的特殊数据权限
     * @param entityNumbers 页面标识
     * @return kd.bos.dataentity.entity.DynamicObjectCollection 特殊数据权限（用户、页面、权限项、启用状态objenabled）
     */
    public static DynamicObjectCollection querySpecialDataPermData(String permItem, boolean currentUserOnly,
            String[] entityNumbers) {
        // The page list becomes an in filter combined with the permission item, and the user
        // condition is added only when asked for.
        QFilter filter = new QFilter(SPECIAL_ENTITY_TYPE, "in", Arrays.asList(entityNumbers))
                .and(new QFilter(SPECIAL_PERM_ITEM, "=", permItem));
        if (currentUserOnly) {
            filter = filter.and(new QFilter(USER, "=", UserServiceHelper.getCurrentUserId()));
        }
        return QueryServiceHelper.query(PERM_SPECIALDATAPERM, "id,user,entitytype,permitem,objenabled", filter.toArray());
    }

    /**
     * 获取受控清单：应用、页面及页面的权限项
     *
     * @return java.util.Map 应用ID - (页面标识 - 权限项)
     */
    public static Map<String, Map<String, List<String>>> getControlledAppList() {
        // Linked maps keep the order in which rows are returned. Example: a row with app A, page P
        // and perm "view,edit" becomes A → P → [view, edit], and a later row for the same app and
        // page replaces that list.
        Map<String, Map<String, List<String>>> controlledApps = new LinkedHashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(RICC_APPCONTROLLEDLIST, "app,page,perm", null);
        for (DynamicObject row : rows) {
            String perm = row.getString(PERM);
            // A blank perm gives an empty list, and items are split on commas without trimming.
            List<String> perms = StringUtils.isBlank(perm) ? new ArrayList<>(0)
                    : new ArrayList<>(Arrays.asList(perm.split(SEPARATOR)));
            controlledApps.computeIfAbsent(row.getString(APP), app -> new LinkedHashMap<>(16))
                    .put(row.getString(PAGE), perms);
        }
        return controlledApps;
    }

    /**
     * 将用户加入实施配置中心的禁用新增、禁用修改业务角色，受控页面对该用户禁用新增和修改
     *
     * @param userNumber 用户编码
     * @return java.lang.String 处理结果信息
     */
    public static String addUserToForbidRole(String userNumber) {
        // The user is looked up by number, and an unknown number returns a message instead of
        // throwing.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", ID, new QFilter(NUMBER, "=", userNumber).toArray());
        if (user == null) {
            return String.format(ResManager.loadKDString("用户“%s”不存在。", "PermissionUtil_1", SYS_RICC_PLATFORM,
                    new Object[0]), userNumber);
        }
        Map<Object, DynamicObject> roleMap = getRiccBizRole();
        // Only two role ids are loaded, so fewer than two entries means at least one preset role
        // is missing and nothing is assigned.
        if (roleMap.size() < 2) {
            return ResManager.loadKDString("实施配置中心禁用新增、禁用修改业务角色不存在，请先进行参数设置。", "PermissionUtil_2",
                    SYS_RICC_PLATFORM, new Object[0]);
        }
        long userId = user.getLong(ID);
        List<DynamicObject> newUserRoles = new ArrayList<>(2);
        for (Object roleId : roleMap.keySet()) {
            QFilter userRoleFilter = new QFilter(USER, "=", userId).and(new QFilter(BIZ_ROLE, "=", roleId));
            // An assignment is created only for roles the user does not hold yet, so repeating the
            // call adds nothing twice.
            if (!QueryServiceHelper.exists(PERM_USERBIZROLE, userRoleFilter.toArray())) {
                DynamicObject userRole = BusinessDataServiceHelper.newDynamicObject(PERM_USERBIZROLE);
                userRole.set(USER, userId);
                userRole.set(BIZ_ROLE, roleId);
                newUserRoles.add(userRole);
            }
        }
        // When the user already has both roles, nothing is saved and an informational message is
        // returned.
        if (newUserRoles.isEmpty()) {
            return String.format(ResManager.loadKDString("用户“%s”已在禁用新增、禁用修改业务角色中。", "PermissionUtil_3",
                    SYS_RICC_PLATFORM, new Object[0]), userNumber);
        }
        // All new assignments are saved in a single call.
        SaveServiceHelper.save(newUserRoles.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("已将用户“%s”加入禁用新增、禁用修改业务角色。", "PermissionUtil_4",
                SYS_RICC_PLATFORM, new Object[0]), userNumber);
    }

    /**
     * 获取实施配置中心预置的禁用新增、禁用修改业务角色（含禁用权限分录）
     *
     * @return java.util.Map 业务角色ID - 业务角色，角色不存在时不含该角色
     */
    public static Map<Object, DynamicObject> getRiccBizRole() {
        Object[] roleIds = {DISABLE_ADD_ROLE_ID, DISABLE_EDIT_ROLE_ID};
        // Ids that match no role are simply absent from the result, which callers can detect by
        // the map size.
        DynamicObject[] roles = BusinessDataServiceHelper.load(roleIds,
                EntityMetadataCache.getDataEntityType(PERM_BUSIROLE));
        Map<Object, DynamicObject> roleMap = new HashMap<>(4);
        for (DynamicObject role : roles) {
            // The map is keyed by the primary key each loaded role reports.
            roleMap.put(role.getPkValue(), role);
        }
        return roleMap;
    }

    /**
     * 获取页面发布到其他应用的发布信息
     *
     * @param pageIds 页面ID
     * @return kd.bos.dataentity.entity.DynamicObject[] 发布信息（业务对象、发布的应用）
     */
    public static DynamicObject[] getPublishAppCollection(List<String> pageIds) {
        return BusinessDataServiceHelper.load(BOS_BIZOBJ_PUBLISH_APP, "id,bizobj,bizapp",
                new QFilter(BIZ_OBJ, "in", pageIds).toArray());
    }

    /**
     * 将页面在应用下的权限项加入业务角色的禁用权限分录，已存在时不重复加入
     *
     * @param pageId 页面ID
     * @param appId 应用ID
     * @param disPermCollection 业务角色的禁用权限分录
     * @param permItemId 权限项
     */
    public static void addOneGuideToDisablePerm(String pageId, String appId, DynamicObjectCollection disPermCollection,
            String permItemId) {
        // A row counts as a duplicate only when page, app and permission item all match.
        for (DynamicObject disPerm : disPermCollection) {
            if (StringUtils.equals(pageId, disPerm.getString(DIS_ENTITY_TYPE))
                    && StringUtils.equals(appId, disPerm.getString(DIS_BIZ_APP))
                    && StringUtils.equals(permItemId, disPerm.getString(DIS_PERM_ITEM))) {
                return;
            }
        }
        // The new row is only added to the in-memory collection; nothing is saved here.
        DynamicObject disPerm = disPermCollection.addNew();
        disPerm.set(DIS_BIZ_APP, appId);
        disPerm.set(DIS_ENTITY_TYPE, pageId);
        disPerm.set(DIS_PERM_ITEM, permItemId);
    }

    /**
     * 页面发布到其他应用时，将页面在这些应用下的权限项也加入禁用权限分录
     *
     * @param pageId 页面ID
     * @param appId 页面所属应用ID，已单独处理
     * @param publishApps 页面的发布信息
     * @param disPermCollection 业务角色的禁用权限分录
     * @param permItemId 权限项
     */
    public static void bizObjPublishAppToDisblePerm(String pageId, String appId, DynamicObject[] publishApps,
            DynamicObjectCollection disPermCollection, String permItemId) {
        for (DynamicObject publishApp : publishApps) {
            // Ids are read through the base data paths bizapp.id and bizobj.id.
            String publishAppId = publishApp.getString(PUBLISH_APP + "." + ID);
            // Rows for other pages, rows without an app and the page's own app are skipped, so
            // each remaining publish app gets the permission item once through the duplicate
            // check.
            if (StringUtils.equals(pageId, publishApp.getString(BIZ_OBJ + "." + ID))
                    && StringUtils.isNotBlank(publishAppId) && !StringUtils.equals(appId, publishAppId)) {
                addOneGuideToDisablePerm(pageId, publishAppId, disPermCollection, permItemId);
            }
        }
    }

    /**
     * 从业务角色的禁用权限分录中移除页面的全部权限项
     *
     * @param pageId 页面ID
     * @param disPermCollection 业务角色的禁用权限分录
     */
    public static void removeoneGuideFromDisablePerm(String pageId, DynamicObjectCollection disPermCollection) {
        // Every row of the page is removed, whatever its app or permission item.
        disPermCollection.removeIf(disPerm -> StringUtils.equals(pageId, disPerm.getString(DIS_ENTITY_TYPE)));
    }
}
