// Stand-in for the ISC app's resource service: a resource (JSON: entity number -> rows) is saved under the rows' ids.
package kd.isc.iscb.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class IscResourceServiceImpl {

    /** imports the rows of a resource; with pattern false, rows that exist already are kept */
    public Map<String, Object> importResourceWithPattern(String resource, Boolean pattern) {
        JSONObject entities = JSON.parseObject(resource, Feature.OrderedField);
        int count = 0;
        for (String entity : entities.keySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : entities.getJSONArray(entity)) {
                rows.add(((JSONObject) row).getInnerMap());
            }
            count += IscLinks.save(entity, rows, Boolean.TRUE.equals(pattern));
        }
        Map<String, Object> result = IscLinks.result(true, "导入成功");
        result.put("count", count);
        return result;
    }
}
