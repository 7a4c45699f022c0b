// Stand-in for the Kingdee platform's data-entity serialiser: rows as a JSON array of their field values (references by id).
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
        JSONArray rows = new JSONArray();
        for (Object entity : dataEntities) {
            DynamicObject row = (DynamicObject) entity;
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof ICollectionProperty) {
                    continue;
                }
                Object v = row.get(p);
                values.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date ? ((Date) v).getTime() : v);
            }
            rows.add(values);
        }
        return rows.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(json);
        Object[] entities = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            JSONObject values = rows.getJSONObject(i);
            DynamicObject row = type.createInstance();
            for (String name : values.keySet()) {
                if (type.getProperty(name) != null) {
                    row.set(name, values.get(name));
                }
            }
            entities[i] = row;
        }
        return entities;
    }
}
