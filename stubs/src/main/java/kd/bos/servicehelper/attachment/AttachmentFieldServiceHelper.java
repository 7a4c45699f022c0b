// Stand-in for the Kingdee platform's attachment-field service: saves attachment maps as bd_attachment rows, temp files moved to the file service.
package kd.bos.servicehelper.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /** one saved bd_attachment row per map (name, url, size, type, uid); returns the rows with their ids */
    public static List<DynamicObject> saveAttachments(String formId, String appId, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> att : attachments) {
            rows.add(newAttachment(formId, appId, att));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    /** a new bd_attachment row for an attachment map; a temp-file URL is first moved to the file service */
    private static DynamicObject newAttachment(String formId, String appId, Map<String, Object> att) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        String name = att.get("name") == null ? null : att.get("name").toString();
        String uid = att.get("uid") == null ? "rc-upload-" + UUID.randomUUID().toString().replace("-", "") : att.get("uid").toString();
        String url = att.get("url") == null ? null : att.get("url").toString();
        if (url != null && url.contains("tempfile/download.do")) {
            FileService fs = FileServiceFactory.getAttachmentFileService();
            String path = "/" + RequestContext.get().getTenantId() + "/" + (appId == null || appId.isEmpty() ? "bos" : appId)
                    + "/" + formId + "/" + uid + "/" + name;
            try (InputStream in = fs.getInputStream(url)) {
                url = fs.upload(new FileItem(name, path, in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        row.set("name", name);
        row.set("url", url);
        row.set("size", att.get("size"));
        row.set("type", att.get("type"));
        row.set("uid", uid);
        row.set("fbilltype", formId);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        return row;
    }
}
