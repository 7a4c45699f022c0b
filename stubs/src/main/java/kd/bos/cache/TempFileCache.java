// Stand-in for the Kingdee platform's temp-file cache: files kept under <ricc.files>/tempfile until their timeout, read back by the URL saveAsUrl returns.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.fileservice.LocalFileService;

public class TempFileCache implements TempFileCacheDownloadable {

    private static final String CONFIG_KEY = "redis.serversForCache";

    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(bytes), timeoutSeconds);
    }

    /** stores the stream for timeoutSeconds (0 or less: no expiry); the URL is the platform's relative tempfile/download.do form */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        File folder = LocalFileService.folder("tempfile");
        try (OutputStream out = new FileOutputStream(new File(folder, id))) {
            IOUtils.copy(in, out);
            Properties meta = new Properties();
            meta.setProperty("name", name == null ? id : name);
            meta.setProperty("expireAt", String.valueOf(timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE));
            try (OutputStream metaOut = new FileOutputStream(new File(folder, id + ".properties"))) {
                meta.store(metaOut, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("保存临时文件失败：" + name, e);
        }
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** stores the bytes for timeoutSeconds; returns the temp file's configKey, id and url */
    public Map<String, String> save(String name, byte[] bytes, int timeoutSeconds) {
        String url = saveAsUrl(name, bytes, timeoutSeconds);
        Map<String, String> info = new HashMap<>(4);
        info.put("configKey", CONFIG_KEY);
        info.put("id", idOf(url));
        info.put("url", url);
        return info;
    }

    /** drops a temp file by its URL (or bare id); an unknown one is ignored */
    public void remove(String url) {
        String id = idOf(url);
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return;
        }
        File folder = LocalFileService.folder("tempfile");
        try {
            Files.deleteIfExists(new File(folder, id).toPath());
            Files.deleteIfExists(new File(folder, id + ".properties").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("删除临时文件失败：" + id, e);
        }
    }

    /** the temp file's content by its URL (or bare id); null when it is unknown or expired */
    public InputStream getInputStream(String url) {
        Content content = get(CONFIG_KEY, idOf(url));
        return content == null ? null : content.getInputStream();
    }

    @Override
    public Content get(String configKey, String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File folder = LocalFileService.folder("tempfile");
        File data = new File(folder, id);
        File metaFile = new File(folder, id + ".properties");
        if (!data.isFile() || !metaFile.isFile()) {
            return null;
        }
        try {
            Properties meta = new Properties();
            try (InputStream metaIn = new FileInputStream(metaFile)) {
                meta.load(metaIn);
            }
            if (Long.parseLong(meta.getProperty("expireAt", String.valueOf(Long.MAX_VALUE))) <= System.currentTimeMillis()) {
                Files.deleteIfExists(data.toPath());
                Files.deleteIfExists(metaFile.toPath());
                return null;
            }
            return new Content(new FileInputStream(data), meta.getProperty("name"), (int) data.length());
        } catch (IOException e) {
            throw new UncheckedIOException("读取临时文件失败：" + id, e);
        }
    }

    /** the id parameter of a tempfile/download.do URL; a string without one is taken as the id */
    private static String idOf(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        for (String param : url.substring(q + 1).split("&")) {
            if (param.startsWith("id=")) {
                try {
                    return URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8.name());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }
}
