// Stand-in machinery: the rows of the development platform (clouds, apps, forms) written to and read back from metadata files.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class DevRows {

    private DevRows() {
    }

    /** one row as {entity, row: {field: value}}; a reference field holds the referenced id */
    public static JSONObject row(String entity, DynamicObject obj) {
        JSONObject values = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                values.put(p.getName(), p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p));
            }
        }
        JSONObject row = new JSONObject(true);
        row.put("entity", entity);
        row.put("row", values);
        return row;
    }

    /** the row of an entity by id, or null */
    public static JSONObject row(String entity, Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
        return obj == null ? null : row(entity, obj);
    }

    /** writes {rows: [...], ...} to the file, its folders made */
    public static void write(File file, JSONArray rows, JSONObject extra) {
        JSONObject content = new JSONObject(true);
        content.put("rows", rows);
        if (extra != null) {
            content.putAll(extra);
        }
        try {
            FileUtils.writeStringToFile(file, JSON.toJSONString(content, SerializerFeature.PrettyFormat), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("写元数据文件失败：" + file, e);
        }
    }

    /** saves every row of a metadata file under its own id; a row the database has is overwritten */
    public static void save(List<Object> rows) {
        for (Object item : rows) {
            JSONObject one = (JSONObject) item;
            DynamicObject obj = Orm.newObject(Meta.entityType(one.getString("entity")));
            for (java.util.Map.Entry<String, Object> field : one.getJSONObject("row").entrySet()) {
                obj.set(field.getKey(), field.getValue());
            }
            Orm.save(new DynamicObject[]{obj});
        }
    }
}
