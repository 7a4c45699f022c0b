// Stand-in for the Kingdee platform's file server: files live under <ricc.files>/fileservice (system property, default a folder in java.io.tmpdir), keyed by their path.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;

/**
 * Unlike the platform, which keeps attachments on its file server, this stub writes each upload to
 * a file under a local folder and serves reads, existence checks and deletes from there. Temp-file
 * download URLs are read from the temp file cache instead.
 */
public class LocalFileService implements FileService {

    /** a folder under the files root (system property ricc.files), created when missing */
    public static File folder(String name) {
        String root = System.getProperty("ricc.files", new File(System.getProperty("java.io.tmpdir"), "ricc-files").getPath());
        File dir = new File(root, name);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("无法创建文件目录：" + dir);
        }
        return dir;
    }

    /** the URL a browser would open for a stored path: the file's file: URL; other URLs as they are */
    public static String fullUrl(String url) {
        if (url == null || isTemp(url) || url.contains("://") || url.startsWith("file:")) {
            return url;
        }
        return fileOf(url).toURI().toString();
    }

    @Override
    public String upload(FileItem item) {
        String path = normalize(item.getPath());
        File file = fileOf(path);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("无法创建文件目录：" + dir);
        }
        try {
            Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("上传文件失败：" + path, e);
        }
        return path;
    }

    @Override
    public void download(String url, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(url)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new UncheckedIOException("下载文件失败：" + url, e);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        if (url != null && isTemp(url)) {
            InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            if (in == null) {
                throw new UncheckedIOException(new FileNotFoundException("临时文件不存在或已过期：" + url));
            }
            return in;
        }
        File file = url == null ? null : fileOf(pathOf(url));
        if (file == null || !file.isFile()) {
            throw new UncheckedIOException(new FileNotFoundException("文件不存在：" + url));
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        if (isTemp(url)) {
            InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            IOUtils.closeQuietly(in);
            return in != null;
        }
        return fileOf(pathOf(url)).isFile();
    }

    @Override
    public void delete(String url) {
        if (url == null || url.trim().isEmpty() || isTemp(url)) {
            return;
        }
        try {
            Files.deleteIfExists(fileOf(pathOf(url)).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("删除文件失败：" + url, e);
        }
    }

    private static boolean isTemp(String url) {
        return url.contains("tempfile/download.do");
    }

    /** the stored path of a URL: a path as it is, a file: URL under the root, or the path parameter of a download URL */
    private static String pathOf(String url) {
        if (url.startsWith("file:")) {
            try {
                String base = folder("fileservice").getCanonicalPath();
                String full = new File(URI.create(url)).getCanonicalPath();
                if (!full.startsWith(base + File.separator)) {
                    throw new IllegalArgumentException("文件不在文件服务目录内：" + url);
                }
                return full.substring(base.length()).replace(File.separatorChar, '/');
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String param : url.substring(q + 1).split("&")) {
                if (param.startsWith("path=")) {
                    try {
                        return URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8.name());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return url;
    }

    /** forward slashes, one leading slash, no ".." */
    private static String normalize(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("文件路径为空");
        }
        String p = ("/" + path.trim().replace('\\', '/')).replaceAll("/+", "/");
        for (String segment : p.split("/")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("非法的文件路径：" + path);
            }
        }
        return p;
    }

    private static File fileOf(String path) {
        return new File(folder("fileservice"), normalize(path).substring(1));
    }
}
