// Stand-in for the Kingdee platform's entity metadata cache, built from metadata/<number>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.Operations;
import kd.bos.stub.Meta;

public final class EntityMetadataCache {

    /** the platform's preset permission item of viewing, which every entity has */
    private static final String VIEW_PERM = "47150e89000000ac";

    /** the platform's preset permission items of the standard operation types */
    private static final Map<String, String> OP_PERMS = new HashMap<>();

    static {
        OP_PERMS.put("new", "47156aff000000ac");
        OP_PERMS.put("save", "4715a0df000000ac");
        OP_PERMS.put("modify", "4715a0df000000ac");
        OP_PERMS.put("delete", "4715e1f1000000ac");
        OP_PERMS.put("submit", "804f6478000000ac");
        OP_PERMS.put("audit", "47162f66000000ac");
        OP_PERMS.put("importdata", "4730fc5d000003ae");
    }

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        if (Meta.find(number) == null) {
            // 开发平台中部署的表单（bos_formmeta的行）没有元数据文件时：只有其名称的运行时元数据
            kd.bos.dataentity.entity.DynamicObject form = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,number,name",
                    new kd.bos.orm.query.QFilter("number", "=", number).toArray());
            if (form != null) {
                MainEntityType type = new MainEntityType(number, "t_" + number);
                type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(form.getString("name")));
                return type;
            }
        }
        return Meta.entityType(number);
    }

    /** the app of the development platform by its id (or number), from bos_devportal_bizapp; null when there is none */
    public static AppInfo getAppInfo(String appId) {
        kd.bos.orm.query.QFilter byId = new kd.bos.orm.query.QFilter("number", "=", appId);
        if (appId != null && appId.matches("\\d+")) {
            byId = byId.or(new kd.bos.orm.query.QFilter("id", "=", Long.parseLong(appId)));
        }
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,number",
                byId.toArray());
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        return info;
    }

    public static Operations getDataEntityOperations(String number) {
        return new Operations(Meta.form(number).operations);
    }

    /** the operations of an entity: key, name, type, the permission item the operation needs, an import's plug-ins (parameter) */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (Meta.Op op : Meta.form(number).operations.values()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("key", op.key);
            map.put("name", op.key);
            map.put("type", op.type);
            map.put("permission", OP_PERMS.get(op.type));
            if ("importdata".equals(op.type)) {
                // 引入操作的参数：引入插件
                ArrayList<LinkedHashMap<String, Object>> plugins = new ArrayList<>();
                for (String className : op.plugins) {
                    LinkedHashMap<String, Object> plugin = new LinkedHashMap<>();
                    plugin.put("ClassName", className);
                    plugin.put("Enabled", Boolean.TRUE);
                    plugins.add(plugin);
                }
                LinkedHashMap<String, Object> parameter = new LinkedHashMap<>();
                parameter.put("plugins", plugins);
                map.put("parameter", parameter);
            }
            ops.add(map);
        }
        return ops;
    }

    /** one operation of an entity by its key, as getDataEntityOperate lists it; an empty map when the entity has no such operation */
    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (op.get("key").equals(opKey)) {
                return op;
            }
        }
        return new LinkedHashMap<>();
    }

    /** the permission items of an entity: viewing, and those its operations need */
    public static Set<String> getPermissionItems(String number) {
        Set<String> perms = new LinkedHashSet<>();
        perms.add(VIEW_PERM);
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (op.get("permission") != null) {
                perms.add((String) op.get("permission"));
            }
        }
        return perms;
    }
}
