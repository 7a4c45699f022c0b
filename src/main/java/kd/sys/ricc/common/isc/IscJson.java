/*
 * Parses JSON text into plain java.util objects. Objects become LinkedHashMap in text order and
 * arrays become ArrayList, so callers never see fastjson types.
 */
package kd.sys.ricc.common.isc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * 集成云JSON解析工具：解析为java.util的Map、ArrayList组成的对象树
 */
public class IscJson {

    private IscJson() {
    }

    /**
     * 解析JSON文本
     *
     * @param json JSON文本
     * @return java.lang.Object 对象为LinkedHashMap，数组为ArrayList，其余为字符串、数值、布尔值；文本为空时返回null
     */
    public static Object toObject(String json) {
        // Null, empty and whitespace-only text all return null instead of reaching the parser.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // OrderedField keeps object keys in text order, so {"b":1,"a":[2]} gives a map with b
        // before a, whose value a is a list holding 2.
        return convert(JSON.parse(json, Feature.OrderedField));
    }

    /**
     * Recursion follows nesting depth; scalars are returned exactly as fastjson parsed them.
     */
    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>(((JSONObject) value).size());
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>(((JSONArray) value).size());
            for (Object item : (JSONArray) value) {
                list.add(convert(item));
            }
            return list;
        }
        return value;
    }
}
