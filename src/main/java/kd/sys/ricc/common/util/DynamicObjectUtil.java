/*
 * Turns a DynamicObject into nested maps and lists that JSON can serialize. The one-argument
 * overload walks every property of the entity type for export, writing basedata as primary keys.
 * The two-argument overload walks only the names in a requirement map from CompareDataUtil and
 * recurses with each nested map, so basedata becomes a map of its selected fields. Entry rows,
 * multi-select basedata and multilingual text go through private helpers. rowsToMapList calls back
 * into object2Map, so nested entries convert at any depth. No state is kept between calls.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtil {

    /**
     * Key of each single-entry map that mulBasedataToIdList builds.
     */
    private static final String ID = "id";

    /**
     * Appended to a basedata field name to write its primary key a second time under a second key.
     */
    private static final String BASEDATA_ID_PROP_SUFFIX = "_id";

    /**
     * Field inside each multi-select basedata row that holds the referenced basedata object.
     */
    private static final String MUL_BASEDATA_PROP = "fbasedataid";

    /**
     * Language key used when a multilingual field holds a plain value instead of a language map.
     */
    private static final String DEFAULT_LANG = "zh_CN";

    /**
     * Static helper only; no instances.
     */
    private DynamicObjectUtil() {
    }

    /**
     * 动态对象转为map（按实体属性，可序列化为json，再由JsonImportHelper还原）：
     * 基础资料为主键值，另加“字段_id”；多选基础资料为[{id:主键}]；多语言文本为{语言:文本}；
     * 分录为每行map的列表；附件字段不转换（附件单独传输）
     *
     * @param dynamicObject 动态对象
     * @return java.util.Map<java.lang.String, java.lang.Object> 属性名 -> 值
     */
    public static Map<String, Object> object2Map(DynamicObject dynamicObject) {
        // LinkedHashMap keeps the entity's property order in the output.
        Map<String, Object> dataMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dynamicObject.get(property);
            // The value is read before this check, but attachments are dropped without any entry
            // in the map.
            if (property instanceof AttachmentProp) {
                continue;
            }
            // Multi-select basedata is excluded here so it reaches its own branch below instead of
            // being converted as ordinary entry rows.
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                dataMap.put(name, rowsToMapList((DynamicObjectCollection) value));
            } else if (property instanceof BasedataProp) {
                // A basedata field may hold a loaded object or a bare key. Both give the same key.
                // Example: org with pk 100 gives org=100 and org_id=100. A null value puts null
                // under both keys.
                Object pkValue = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                dataMap.put(name, pkValue);
                dataMap.put(name + BASEDATA_ID_PROP_SUFFIX, pkValue);
            } else if (property instanceof MulBasedataProp) {
                dataMap.put(name, mulBasedataToIdList((DynamicObjectCollection) value));
            } else if (property instanceof MuliLangTextProp) {
                dataMap.put(name, localeValueToMap(value));
            } else {
                dataMap.put(name, value);
            }
        }
        return dataMap;
    }

    /**
     * 动态对象按需要对比的属性转为map（用于数据对比，可序列化为json）：基础资料为其属性的map（如编码、名称），
     * 多选基础资料为基础资料map的列表，多语言文本为{语言:文本}，分录为每行map的列表，实体没有的属性不转换
     *
     * @param dynamicObject 动态对象
     * @param requiresPropMap 需要转换的属性，见CompareDataUtil.getCompareRequiresPropMap
     * @return java.util.Map<java.lang.String, java.lang.Object> 属性名 -> 值
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object2Map(DynamicObject dynamicObject, Map<String, Object> requiresPropMap) {
        // Only names listed in requiresPropMap are read, in that map's order.
        Map<String, Object> dataMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Object> requiresProp : requiresPropMap.entrySet()) {
            String name = requiresProp.getKey();
            // Names the entity type lacks are skipped, so one requirement map can be reused for
            // objects of slightly different types.
            IDataEntityProperty property = dynamicObject.getDataEntityType().getProperties().get(name);
            if (property == null) {
                continue;
            }
            // Null for plain fields. For basedata, multi-select and entry fields it must be a map,
            // because it is passed on as the requirement map of the recursive call.
            Map<String, Object> subPropMap = (Map<String, Object>) requiresProp.getValue();
            Object value = dynamicObject.get(property);
            // Checked before EntryProp so multi-select rows are unwrapped to their basedata
            // instead of being converted as plain rows.
            if (property instanceof MulBasedataProp) {
                List<Map<String, Object>> basedataList = new ArrayList<>(4);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Rows with no referenced basedata are dropped. Example: three rows, one
                    // empty, give a list of two maps.
                    DynamicObject basedata = row.getDynamicObject(MUL_BASEDATA_PROP);
                    if (basedata != null) {
                        basedataList.add(object2Map(basedata, subPropMap));
                    }
                }
                dataMap.put(name, basedataList);
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rowList = new ArrayList<>(4);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Each row is converted with the entry's own requirement map, so nested
                    // entries recurse further.
                    rowList.add(object2Map(row, subPropMap));
                }
                dataMap.put(name, rowList);
            } else if (property instanceof BasedataProp) {
                // Only a loaded object can be reduced to its selected fields. Any other value,
                // including a bare key, becomes null.
                dataMap.put(name, value instanceof DynamicObject ? object2Map((DynamicObject) value, subPropMap) : null);
            } else if (property instanceof MuliLangTextProp) {
                dataMap.put(name, localeValueToMap(value));
            } else {
                dataMap.put(name, value);
            }
        }
        return dataMap;
    }

    /**
     * 分录行转为map列表
     */
    private static List<Map<String, Object>> rowsToMapList(DynamicObjectCollection rows) {
        // A null collection yields an empty list, so the field still appears in the output.
        List<Map<String, Object>> rowList = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Goes back through the full-export overload, so each row follows the same rules
                // as the top-level object.
                rowList.add(object2Map(row));
            }
        }
        return rowList;
    }

    /**
     * 多选基础资料转为[{id:主键}]
     */
    private static List<Map<String, Object>> mulBasedataToIdList(DynamicObjectCollection rows) {
        // Null rows give an empty list. Example: rows pointing to pk 1 and pk 2 give [{id=1},
        // {id=2}].
        List<Map<String, Object>> idList = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                DynamicObject basedata = row.getDynamicObject(MUL_BASEDATA_PROP);
                if (basedata != null) {
                    Map<String, Object> idMap = new HashMap<>(1);
                    idMap.put(ID, basedata.getPkValue());
                    idList.add(idMap);
                }
            }
        }
        return idList;
    }

    /**
     * 多语言文本转为{语言:文本}，值不是多语言map时按默认语言（zh_CN）存放
     */
    private static Map<String, Object> localeValueToMap(Object value) {
        // Result order is not kept because a HashMap is used. A null value gives an empty map.
        Map<String, Object> localeMap = new HashMap<>(4);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are turned into strings so the map serializes with string keys whatever key
                // type the source map uses.
                localeMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value != null) {
            // Example: a plain value Apple becomes {zh_CN=Apple}.
            localeMap.put(DEFAULT_LANG, value.toString());
        }
        return localeMap;
    }
}
