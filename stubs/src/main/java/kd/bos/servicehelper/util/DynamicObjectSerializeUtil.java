// Stand-in for the Kingdee platform's data-entity serialiser: rows as a JSON array of their field values (references by id, entry rows nested).
package kd.bos.servicehelper.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        return rows(dataEntities, type).toJSONString();
    }

    private static JSONArray rows(Object[] dataEntities, DynamicObjectType type) {
        JSONArray rows = new JSONArray();
        for (Object entity : dataEntities) {
            DynamicObject row = (DynamicObject) entity;
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                    values.put(p.getName(), rows(row.getDynamicObjectCollection(p).toArray(), ((kd.bos.entity.property.EntryProp) p).getItemType()));
                    continue;
                }
                // Multi-selection basedata and other collection properties are skipped, so they
                // come back empty from deserialize; the platform's serializer keeps them with the
                // rest of the data entity.
                if (p instanceof ICollectionProperty) {
                    continue;
                }
                Object v = row.get(p);
                values.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date ? ((Date) v).getTime() : v);
            }
            rows.add(values);
        }
        return rows;
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        return entities(JSON.parseArray(json), type);
    }

    private static Object[] entities(JSONArray rows, DynamicObjectType type) {
        Object[] entities = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            JSONObject values = rows.getJSONObject(i);
            DynamicObject row = type.createInstance();
            for (String name : values.keySet()) {
                IDataEntityProperty p = type.getProperty(name);
                if (p instanceof kd.bos.entity.property.EntryProp && values.get(name) instanceof JSONArray) {
                    for (Object child : entities(values.getJSONArray(name), ((kd.bos.entity.property.EntryProp) p).getItemType())) {
                        row.getDynamicObjectCollection(p).add((DynamicObject) child);
                    }
                } else if (p != null) {
                    row.set(name, values.get(name));
                }
            }
            entities[i] = row;
        }
        return entities;
    }
}
