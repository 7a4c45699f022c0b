/*
 * Read-only lookups: entity rows flattened into maps or list-selected rows, the target user last
 * used for a data center, the default data center and the current user's phone. Every method is
 * static and queries through QueryServiceHelper, and nothing is cached between calls.
 */
package kd.sys.ricc.common.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 公共查询
 */
public class CommonQuery {

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String BILL_NO = "billno";

    private static final String NAME = "name";

    private static final String CREATE_ORG = "createorg";

    private static final String CREATE_ORG_ID = "createorg_id";

    private CommonQuery() {
    }

    /**
     * 按过滤条件查询实体的全部数据，转为列表选中行（主键、编码、名称）
     *
     * @param entityNumber 实体标识
     * @param filters 序列化后的过滤条件，为空时查询全部数据
     * @return kd.bos.entity.datamodel.ListSelectedRowCollection 数据行
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, String filters) {
        // A blank string means no filter. Otherwise the serialized form is rebuilt into a QFilter.
        QFilter filter = StringUtils.isBlank(filters) ? null : QFilter.fromSerializedString(filters);
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        // Key fields are not requested here, so each map holds at most id, number, name and the
        // creating-org pair.
        getAllSelectData(entityNumber, filter, false, dataList, null);

        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (Map<String, Object> data : dataList) {
            // For entities with no code or name field those keys are absent from the map, so the
            // row gets null number and name.
            ListSelectedRow selectedRow = new ListSelectedRow(data.get(ID));
            selectedRow.setNumber((String) data.get(NUMBER));
            selectedRow.setName((String) data.get(NAME));
            selectedRows.add(selectedRow);
        }
        return selectedRows;
    }

    /**
     * 按过滤条件查询实体的数据，每行数据为一个map：id、number（编码字段）、name，
     * 有创建组织时加createorg（组织名称）和createorg_id，需要时再加唯一值字段的值
     *
     * @param entityNumber 实体标识
     * @param filter 过滤条件，为空时查询全部数据
     * @param needKeyFields 是否查询唯一值字段
     * @param dataList 查询结果，追加到此列表中
     * @param keyFields 唯一值字段
     */
    public static void getAllSelectData(String entityNumber, QFilter filter, boolean needKeyFields,
            List<Map<String, Object>> dataList, Set<String> keyFields) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();

        // 查询字段：结果中的key -> 实体字段
        Map<String, String> selectFields = new LinkedHashMap<>(8);
        // The map keeps insertion order, which fixes the column order of the select string. Its
        // keys are the names read back from each result row.
        selectFields.put(ID, ID);
        if (properties.containsKey(NUMBER)) {
            selectFields.put(NUMBER, NUMBER);
        } else if (properties.containsKey(BILL_NO)) {
            // When there is no number field, billno is aliased as number, so callers always read
            // the code under one key.
            selectFields.put(NUMBER, BILL_NO);
        }
        if (properties.containsKey(NAME)) {
            selectFields.put(NAME, NAME);
        }
        // createorg is expanded only when it is a base-data field; a field of another type with
        // that name is ignored.
        if (properties.get(CREATE_ORG) instanceof BasedataProp) {
            selectFields.put(CREATE_ORG, CREATE_ORG + ".name");
            selectFields.put(CREATE_ORG_ID, CREATE_ORG + ".id");
        }
        // A key field is added only when it exists on the entity and is not already selected, so a
        // key of "name" does not add a second column.
        if (needKeyFields && keyFields != null) {
            for (String keyField : keyFields) {
                if (StringUtils.isNotBlank(keyField) && !selectFields.containsKey(keyField)
                        && properties.containsKey(keyField)) {
                    selectFields.put(keyField, keyField);
                }
            }
        }

        StringBuilder selectStr = new StringBuilder();
        for (Map.Entry<String, String> selectField : selectFields.entrySet()) {
            if (selectStr.length() > 0) {
                selectStr.append(',');
            }
            selectStr.append(selectField.getValue());
            // An alias is written only where key and field differ. For example, an entity with
            // billno and a base-data createorg but no name gives "id,billno as
            // number,createorg.name as createorg,createorg.id as createorg_id".
            if (!selectField.getKey().equals(selectField.getValue())) {
                selectStr.append(" as ").append(selectField.getKey());
            }
        }

        // No filter means an empty filter array, so the whole entity is read.
        QFilter[] qFilters = filter == null ? new QFilter[0] : filter.toArray();
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, selectStr.toString(), qFilters);
        for (DynamicObject row : rows) {
            Map<String, Object> data = new HashMap<>(selectFields.size());
            for (String key : selectFields.keySet()) {
                data.put(key, row.get(key));
            }
            // 编码、名称、组织名称按文本返回
            for (String textKey : new String[] {NUMBER, NAME, CREATE_ORG}) {
                if (selectFields.containsKey(textKey)) {
                    data.put(textKey, row.getString(textKey));
                }
            }
            dataList.add(data);
        }
    }

    /**
     * 最近一次传输到该目标数据中心时使用的目标环境用户，没有传输过时取当前用户的手机号
     *
     * @param destAccountId 目标数据中心id
     * @return java.lang.String 目标环境用户
     */
    public static String getTransferLatestUserPhone(long destAccountId) {
        // Rows with an empty destuser are excluded, so the fallback is reached only when no user
        // was ever recorded for that center.
        QFilter filter = new QFilter("destdatacenter", "=", destAccountId).and(new QFilter("destuser", "!=", ""));
        // Sorting by optime descending with a limit of one makes the first row the latest
        // transfer.
        DynamicObjectCollection logs = QueryServiceHelper.query("ricc_log", "destuser,optime", filter.toArray(), "optime desc", 1);
        if (!logs.isEmpty()) {
            return logs.get(0).getString("destuser");
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone",
                new QFilter(ID, "=", UserServiceHelper.getCurrentUserId()).toArray());
        // Returns null when the current user has no bos_user row, whereas getCurrentUserPhone
        // returns an empty string in that case.
        return user == null ? null : user.getString("phone");
    }

    /**
     * 默认的目标数据中心（已启用且设为默认）
     *
     * @return long 目标数据中心id，没有默认的目标数据中心时返回0
     */
    public static long getDefaultDataCenter() {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject center = QueryServiceHelper.queryOne("ricc_destaccount", ID, filter.toArray());
        // Returns 0 rather than null when no center is both enabled and default.
        return center == null ? 0L : center.getLong(ID);
    }

    /**
     * 当前用户的手机号
     *
     * @return java.lang.String 手机号，当前用户不存在时返回空字符串
     */
    public static String getCurrentUserPhone() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone",
                new QFilter(ID, "=", UserServiceHelper.getCurrentUserId()).toArray());
        return user == null ? "" : user.getString("phone");
    }
}
