/*
 * Provides file helpers for exporting and importing packaged data. The usual path is: get a fresh
 * temp directory name, create it, write JSON files, then zip it. Zipping can target a file inside
 * the same directory, a caller's stream, or an optionally password-protected archive. The result
 * is then uploaded to the attachment file service or turned into a temp-file URL, and the
 * directory is deleted afterwards. Stream helpers read or copy without closing their streams, so
 * entries of an open zip stream can be read one by one. The remaining methods resolve temp-file
 * URLs from the cache and record download permissions in a distributed cache.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.bos.zip.model.enums.EncryptionMethod;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件与流处理工具类
 */
public class FileUtils {

    /**
     * Used only to log failed deletions.
     */
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Resource project passed to ResManager.loadKDString for every error message below.
     */
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    /**
     * 本地临时目录的上级目录
     */
    private static final String LOCAL_ROOT = "ricc";

    /**
     * 压缩包内文件名编码：UTF-8（带语言编码标记），按GBK读取与按默认编码读取的一方都能识别
     */
    private static final Charset ZIP_CHARSET = StandardCharsets.UTF_8;

    /**
     * Appended to the sanitized name in dirToZip.
     */
    private static final String ZIP_SUFFIX = ".zip";

    /**
     * Zip entry names use '/' on any OS. The same constant also joins upload paths and the
     * permission cache value.
     */
    private static final String ZIP_SEPARATOR = "/";

    /**
     * 附件下载时使用的userAgent
     */
    private static final String USER_AGENT = "imsc-ricc";

    /**
     * Query parameter read from a temp-file URL in getCacheContentFromTempUrl.
     */
    private static final String CONFIG_KEY = "configKey";

    /**
     * Second query parameter read from a temp-file URL.
     */
    private static final String ID = "id";

    /**
     * 下载权限的缓存时间（秒）
     */
    private static final int DOWNLOAD_PERMISSION_TIMEOUT = 3600;

    /**
     * Static helper only; no instances.
     */
    private FileUtils() {
    }

    /**
     * 生成一个新的本地临时目录路径（不创建目录）
     *
     * @return java.lang.String 本地路径
     */
    public static String generateLocalPath() {
        // Nothing is created on disk. Example: tmpdir /tmp gives /tmp/ricc/ followed by a
        // 32-character hex UUID, so concurrent exports get separate directories. Call
        // checkAndCreateDir before writing into it.
        return System.getProperty("java.io.tmpdir") + File.separator + LOCAL_ROOT + File.separator
                + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 目录不存在时创建目录
     *
     * @param dirPath 目录路径
     * @return java.io.File 目录
     */
    public static File checkAndCreateDir(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs returns false for a path that already exists, so exists() is checked first to
        // avoid a false failure. A real creation failure throws with the path in the message.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RiccBizException(String.format(ResManager.loadKDString("创建本地目录“%s”失败。", "FileUtils_0",
                    SYS_RICC_PLATFORM), dirPath));
        }
        return dir;
    }

    /**
     * 按路径得到文件对象（不在磁盘上创建，由调用方按需创建文件或目录）
     *
     * @param filePath 文件路径
     * @return java.io.File 文件
     */
    public static File createFile(String filePath) {
        // Only wraps the path; the caller decides whether to create a file or a directory.
        return new File(filePath);
    }

    /**
     * 清理路径字符串：去掉控制字符（如\0），路径中含上级目录“..”时拒绝，防止路径遍历
     *
     * @param path 路径
     * @return java.lang.String 清理后的路径，为null时返回null
     */
    public static String cleanString(String path) {
        // Null passes through so callers can clean optional paths.
        if (path == null) {
            return null;
        }
        StringBuilder cleaned = new StringBuilder(path.length());
        // Drops every ISO control character (U+0000–U+001F and U+007F–U+009F). Example: a\0b
        // becomes ab.
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!Character.isISOControl(c)) {
                cleaned.append(c);
            }
        }
        String cleanedPath = cleaned.toString();
        // Backslashes are turned into '/' first so both separators are checked. Only a segment
        // exactly equal to .. is rejected. Example: x/../y and x\..\y throw, while a..b passes.
        // The message shows the input as given.
        for (String part : cleanedPath.replace('\\', '/').split(ZIP_SEPARATOR)) {
            if ("..".equals(part)) {
                throw new RiccBizException(String.format(ResManager.loadKDString("路径“%s”不合法，不能包含上级目录。",
                        "FileUtils_6", SYS_RICC_PLATFORM, new Object[0]), path));
            }
        }
        return cleanedPath;
    }

    /**
     * 删除本地文件或目录（含子目录），删除失败时忽略
     *
     * @param file 文件或目录
     */
    public static void deleteLocalFile(File file) {
        // deleteQuietly deletes directories recursively and returns false instead of throwing, so
        // a failed delete is only logged at info level.
        if (file != null && !org.apache.commons.io.FileUtils.deleteQuietly(file)) {
            logger.info("删除本地临时文件失败：" + file.getPath());
        }
    }

    /**
     * 把map以json（UTF-8）写入文件
     *
     * @param filePath 文件路径
     * @param contentMap 内容
     */
    public static void writeMap2File(String filePath, Map<String, Object> contentMap) {
        // fastjson writes repeated references as $ref by default. This flag writes each shared map
        // in full, so reused nested maps stay readable JSON.
        String json = JSON.toJSONString(contentMap, SerializerFeature.DisableCircularReferenceDetect);
        try {
            // Creates or truncates the file. The parent directory must already exist.
            Files.write(Paths.get(filePath), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("写入文件“%s”失败。", "FileUtils_1",
                    SYS_RICC_PLATFORM), filePath), e);
        }
    }

    /**
     * 把目录下的全部内容（含子目录）压缩为目录下的zip文件，压缩包内为相对目录的路径
     *
     * @param dirPath 目录路径
     * @param fileName zip文件名（不含后缀）
     * @return java.lang.String zip文件路径
     */
    public static String dirToZip(String dirPath, String fileName) {
        File dir = new File(dirPath);
        // Characters not allowed in Windows file names become '_'. Example: a/b:c gives a_b_c.zip.
        // The archive sits inside the directory being zipped, which is why the File overload of
        // addToZip skips it.
        String zipPath = dirPath + File.separator + fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ZIP_SUFFIX;
        File zipFile = new File(zipPath);
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the path is returned.
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()), ZIP_CHARSET)) {
            // Top-level children start with their own names, so entry paths are relative to
            // dirPath. Sorting makes entry order repeatable.
            for (File child : listSortedFiles(dir)) {
                addToZip(child, child.getName(), zipOut, zipFile);
            }
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目录“%s”压缩为zip文件失败。", "FileUtils_2",
                    SYS_RICC_PLATFORM), dirPath), e);
        }
        return zipPath;
    }

    /**
     * 把目录下的全部文件压缩写入输出流（不关闭输出流）
     *
     * @param srcDir 目录路径
     * @param out 输出流
     * @param keepDirStructure 是否保留子目录结构，否则全部文件放在压缩包根目录
     */
    public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) {
        try {
            // Not closed, so the caller's stream stays open. finish() completes the archive
            // without closing the underlying stream.
            ZipOutputStream zipOut = new ZipOutputStream(out, ZIP_CHARSET);
            for (File child : listSortedFiles(new File(srcDir))) {
                addToZip(child, child.getName(), zipOut, keepDirStructure);
            }
            zipOut.finish();
            zipOut.flush();
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目录“%s”压缩为zip文件失败。", "FileUtils_2",
                    SYS_RICC_PLATFORM), srcDir), e);
        }
    }

    /**
     * 把文件或目录写入压缩包，不保留目录结构时目录下的文件放在压缩包根目录
     */
    private static void addToZip(File file, String entryName, ZipOutputStream zipOut, boolean keepDirStructure)
            throws IOException {
        // No directory entries are written, so empty directories are not kept in the archive.
        if (file.isDirectory()) {
            for (File child : listSortedFiles(file)) {
                // Example: folder a holding b.txt gives a/b.txt, or just b.txt when flattened.
                // Flattening two files with the same name gives a duplicate entry, and the
                // ZipException thrown is wrapped by toZip.
                addToZip(child, keepDirStructure ? entryName + ZIP_SEPARATOR + child.getName() : child.getName(),
                        zipOut, keepDirStructure);
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(entryName));
            Files.copy(file.toPath(), zipOut);
            zipOut.closeEntry();
        }
    }

    /**
     * 把文件或目录写入压缩包，跳过压缩包自身
     */
    private static void addToZip(File file, String entryName, ZipOutputStream zipOut, File zipFile)
            throws IOException {
        // Compares absolute paths so the archive being written is never added to itself.
        if (file.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
            return;
        }
        if (file.isDirectory()) {
            // Writes an explicit directory entry ending in '/', so empty directories are kept in
            // the archive.
            zipOut.putNextEntry(new ZipEntry(entryName + ZIP_SEPARATOR));
            zipOut.closeEntry();
            for (File child : listSortedFiles(file)) {
                addToZip(child, entryName + ZIP_SEPARATOR + child.getName(), zipOut, zipFile);
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(entryName));
            Files.copy(file.toPath(), zipOut);
            zipOut.closeEntry();
        }
    }

    /**
     * 目录下的文件，按名称排序
     */
    private static File[] listSortedFiles(File dir) {
        // listFiles returns null when the path is not a readable directory. That case becomes an
        // empty array, giving an empty archive instead of an exception.
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        // File ordering compares path names, so entries come out alphabetical by name.
        Arrays.sort(files);
        return files;
    }

    /**
     * 把目录下的全部内容压缩为指定的zip文件，设置了密码时加密（标准zip加密）
     *
     * @param dirPath 目录路径
     * @param zipPath zip文件路径
     * @param password 密码，为空时不加密
     */
    public static void dirToZipAndEncrypt(String dirPath, String zipPath, String password) {
        // A blank password turns encryption off, giving a plain archive.
        boolean encrypt = StringUtils.isNotBlank(password);
        try {
            // Any failure, including from this library, is wrapped with the directory path in
            // catch (Exception).
            ZipFile zipFile = encrypt ? new ZipFile(zipPath, password.toCharArray()) : new ZipFile(zipPath);
            ZipParameters zipParameters = new ZipParameters();
            // One ZipParameters object is shared by every added entry, so all of them are either
            // encrypted with standard zip encryption or all plain.
            if (encrypt) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }
            for (File file : listSortedFiles(new File(dirPath))) {
                // Top-level directories go through addFolder and files through addFile, each in
                // sorted order.
                if (file.isDirectory()) {
                    zipFile.addFolder(file, zipParameters);
                } else {
                    zipFile.addFile(file, zipParameters);
                }
            }
        } catch (Exception e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("目录“%s”压缩加密为zip文件失败。", "FileUtils_3",
                    SYS_RICC_PLATFORM), dirPath), e);
        }
    }

    /**
     * 把本地文件或目录加入已有的zip文件：跳过与zip文件同名的文件（zip文件自身），
     * 目录按includeRootFolder决定是否以目录名作为压缩包内的上级目录
     *
     * @param file 文件或目录
     * @param zipFile zip文件
     * @param zipFileName zip文件的文件名
     * @param includeRootFolder 目录是否以目录名作为压缩包内的上级目录，否则其内容直接放在压缩包根下
     * @param zipParameters 压缩参数
     * @throws IOException 压缩失败
     */
    public static void addFileToZipFile(File file, ZipFile zipFile, String zipFileName, boolean includeRootFolder,
            ZipParameters zipParameters) throws IOException {
        // includeRootFolder=false applies only to the top level. Children are passed back with
        // true, so subfolders keep their names. Example: export holding a.json and img/ gives
        // a.json at the root plus the img folder.
        if (file.isDirectory()) {
            if (includeRootFolder) {
                zipFile.addFolder(file, zipParameters);
            } else {
                for (File child : listSortedFiles(file)) {
                    addFileToZipFile(child, zipFile, zipFileName, true, zipParameters);
                }
            }
        } else if (file.exists() && !file.getName().equals(zipFileName)) {
            zipFile.addFile(file, zipParameters);
        }
    }

    /**
     * 读取流的全部内容为文本（UTF-8），不关闭流（如压缩包流需继续读取下一个文件）
     *
     * @param inputStream 输入流
     * @return java.lang.String 文本
     */
    public static String inputStreamToString(InputStream inputStream) {
        // The bytes are always decoded as UTF-8.
        return new String(inputStreamToByte(inputStream), StandardCharsets.UTF_8);
    }

    /**
     * 读取流的全部内容，不关闭流（如压缩包流需继续读取下一个文件）
     *
     * @param inputStream 输入流
     * @return byte[] 内容
     */
    public static byte[] inputStreamToByte(InputStream inputStream) {
        try {
            // Reads to end of stream and holds the whole content in memory. An IOException becomes
            // RiccBizException.
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RiccBizException(ResManager.loadKDString("读取文件流失败。", "FileUtils_4", SYS_RICC_PLATFORM), e);
        }
    }

    /**
     * 把输入流的全部内容写入输出流，不关闭两个流（如压缩包流需继续读取下一个文件）
     *
     * @param inputStream 输入流
     * @param outputStream 输出流
     * @throws IOException 读写失败
     */
    public static void inputStreamToOutputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        IOUtils.copy(inputStream, outputStream);
        // The flush pushes buffered bytes to the target, and both streams stay open for the
        // caller.
        outputStream.flush();
    }

    /**
     * 把输入流的全部内容写入文件（已存在时覆盖），不关闭流（如压缩包流需继续读取下一个文件）
     *
     * @param inputStream 输入流
     * @param file 文件
     * @throws IOException 读写失败
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
        // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException for an
        // existing target. Reading stops at end of stream.
        Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 从附件文件服务器下载文件到内存
     *
     * @param fileUrl 文件服务器上的文件地址
     * @return java.io.ByteArrayOutputStream 文件内容
     */
    public static ByteArrayOutputStream getFileOutputStream(String fileUrl) {
        // The whole file is buffered in memory. USER_AGENT identifies the caller to the download.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(fileUrl, outputStream, USER_AGENT);
        return outputStream;
    }

    /**
     * 把流上传到附件文件服务器
     *
     * @param fileName 文件名
     * @param entityNumber 实体标识
     * @param appId 应用
     * @param fileService 文件服务
     * @param inputStream 文件内容
     * @return java.lang.String 文件服务器上的文件地址
     */
    public static String upload2FileService(String fileName, String entityNumber, String appId,
            FileService fileService, InputStream inputStream) {
        // The leading empty element makes the path start with '/'. Example: account acc1, app
        // ricc, entity bill and name dir/a.zip give /acc1/ricc/bill/<uuid>/a.zip. The random
        // segment keeps same-named uploads apart, and getName strips any directory part.
        String path = String.join(ZIP_SEPARATOR, "", RequestContext.get().getAccountId(), appId, entityNumber,
                UUID.randomUUID().toString().replace("-", ""), FilenameUtils.getName(fileName));
        // The item keeps the original name as its file name, while the stored path uses the
        // stripped name.
        FileItem fileItem = new FileItem(fileName, path, inputStream);
        return fileService.upload(fileItem);
    }

    /**
     * 取路径或地址中的文件名（最后一个“/”或“\”之后的部分，不含“?”之后的参数）
     *
     * @param path 文件路径或地址
     * @return java.lang.String 文件名
     */
    public static String getFileNameFromPath(String path) {
        String realPath = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        return FilenameUtils.getName(realPath);
    }

    /**
     * 按临时文件地址（tempfile/download.do?configKey=xx&id=xx）获取缓存中的临时文件
     *
     * @param tempUrl 临时文件地址
     * @return kd.bos.cache.tempfile.TempFileCacheDownloadable.Content 临时文件，地址中没有configKey或id时返回null
     */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String tempUrl) {
        // A URL without a query string cannot carry the two parameters.
        if (StringUtils.isBlank(tempUrl) || tempUrl.indexOf('?') < 0) {
            return null;
        }
        Map<String, String> urlParams = new HashMap<>(4);
        // Pairs without '=', or with '=' first, are skipped, and a repeated name keeps its last
        // value. Example: tempfile/download.do?configKey=k&id=7 gives configKey=k and id=7.
        for (String urlParam : tempUrl.substring(tempUrl.indexOf('?') + 1).split("&")) {
            int index = urlParam.indexOf('=');
            if (index > 0) {
                urlParams.put(urlParam.substring(0, index), decodeUrlParam(urlParam.substring(index + 1)));
            }
        }
        String configKey = urlParams.get(CONFIG_KEY);
        String id = urlParams.get(ID);
        // Both parameters are needed to address a cached entry. If either is missing or empty,
        // null is returned instead of querying the cache.
        if (StringUtils.isEmpty(configKey) || StringUtils.isEmpty(id)) {
            return null;
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        // Returns whatever the cache holds for the pair.
        return downLoad.get(configKey, id);
    }

    private static String decodeUrlParam(String value) {
        try {
            // The value is decoded as UTF-8, so %xx sequences and '+' become characters.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so in practice this branch is not reached. It keeps the
            // raw value.
            return value;
        }
    }

    /**
     * 把附件文件服务器上的文件缓存为临时文件
     *
     * @param fileUrl 文件服务器上的文件地址
     * @param timeout 临时文件有效时间（秒）
     * @return java.lang.String 临时文件地址
     */
    public static String getTempUrlFormFileUrl(String fileUrl, int timeout) {
        // The URL returned by CommonUtil.checkUrl is used both to read the file and to name the
        // temp file.
        String realFileUrl = CommonUtil.checkUrl(fileUrl);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The stream is closed after the cache has copied it. The temp file keeps the last path
        // segment as its name.
        try (InputStream inputStream = fileService.getInputStream(realFileUrl)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(FilenameUtils.getName(realFileUrl), inputStream, timeout);
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("文件“%s”转为临时文件失败。", "FileUtils_5",
                    SYS_RICC_PLATFORM), realFileUrl), e);
        }
    }

    /**
     * 把本地文件缓存为临时文件
     *
     * @param path 本地文件路径
     * @param timeout 临时文件有效时间（秒），0为不过期
     * @return java.lang.String 临时文件地址
     */
    public static String getTempUrlFormLocalFile(String path, int timeout) {
        File file = new File(path);
        // A missing file raises NoSuchFileException, which is wrapped with just the file name in
        // the message.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), inputStream, timeout);
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("文件“%s”转为临时文件失败。", "FileUtils_5",
                    SYS_RICC_PLATFORM), file.getName()), e);
        }
    }

    /**
     * 为页面下载临时文件记录下载权限（表单、应用），在缓存中保留一小时
     *
     * @param formId 表单（单据）标识
     * @param url 临时文件地址
     * @param serviceAppId 应用
     */
    public static void addDownloadPermission(String formId, String url, String serviceAppId) {
        // The parts are joined with no separator. Example: account a1, URL u, app ricc and form f
        // give key a1ricc_download_permissionu and value ricc/f, kept for 3600 seconds.
        String permissionKey = RequestContext.get().getAccountId() + "ricc_download_permission" + url;
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .put(permissionKey, serviceAppId + ZIP_SEPARATOR + formId, DOWNLOAD_PERMISSION_TIMEOUT);
    }
}
