// Stand-in for the Kingdee platform's attachment panel: the files a user uploaded into a form, each kept in the temp-file cache until the form saves or drops it.
package kd.bos.form.control;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.Host;

public class AttachmentPanel extends Control {

    /** the address the platform's client uses before its relative temp-file URLs */
    private static final String CLIENT_URL = "http://127.0.0.1/ierp/";

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    /** the uploaded files: uid, name, url (the temp file's full URL), size, type, status */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** drops one uploaded file from the panel */
    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    /** the user uploads a local file into the panel: the client sends it to the temp-file cache first */
    public Map<String, Object> upload(File file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("读取文件失败：" + file, e);
        }
        String name = file.getName();
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 7200);
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", "rc-upload-" + UUID.randomUUID().toString().replace("-", ""));
        attachment.put("name", name);
        attachment.put("url", CLIENT_URL + url);
        attachment.put("size", bytes.length);
        attachment.put("type", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
        attachment.put("status", "success");
        attachments.add(attachment);
        Host.print("ATTACHED " + getKey() + ": " + name + " (" + bytes.length + " bytes)");
        return attachment;
    }
}
