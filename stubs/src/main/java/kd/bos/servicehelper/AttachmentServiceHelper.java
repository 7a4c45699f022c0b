// Stand-in for the Kingdee platform's attachment-panel service: a bill's panel attachments are bd_attachment rows keyed by form, bill id and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.LocalFileService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** the panel's attachments of each bill that has some, keyed by the bill id as text */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean checkAuth) {
        List<String> ids = new ArrayList<>();
        for (Object pk : pkIds) {
            ids.add(String.valueOf(pk));
        }
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "in", ids).and("fattachmentpanel", "=", attachKey);
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_attachment", "id", filter.toArray(), "id")) {
            Map<String, Object> att = new LinkedHashMap<>();
            att.put("attPkId", row.getPkValue());
            att.put("uid", row.getString("uid"));
            att.put("name", row.getString("name"));
            att.put("url", LocalFileService.fullUrl(row.getString("url")));
            att.put("size", row.getLong("size"));
            att.put("type", row.getString("type"));
            att.put("createdate", row.getDate("createtime") == null ? null : row.getDate("createtime").getTime());
            att.put("status", "success");
            result.computeIfAbsent(row.getString("finterid"), k -> new ArrayList<>()).add(att);
        }
        return result;
    }

    /** the panel's attachments of one bill */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return getAttachments(formId, new Object[]{pkId}, attachKey, false).getOrDefault(String.valueOf(pkId), new ArrayList<>());
    }

    /** removes every panel attachment of the bill */
    public static void remove(String formId, Object pkId) {
        DeleteServiceHelper.delete("bd_attachment",
                new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId)).toArray());
    }

    /** adds the maps (name, url, size, type, uid) as the panel's attachments of the bill */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = AttachmentFieldServiceHelper.saveAttachments(formId, null, attachments);
        for (DynamicObject row : rows) {
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", attachKey);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
