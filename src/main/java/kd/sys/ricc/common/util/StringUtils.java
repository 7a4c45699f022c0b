/*
 * Static, stateless string helpers that tolerate null: emptiness and blankness checks, null-safe
 * equality, truncation, joining, whitespace removal, validation of http and https addresses, and
 * gzip compression of text into Base64.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 字符串工具类
 */
public class StringUtils {

    private static final String HTTP = "http";

    private static final String HTTPS = "https";

    private StringUtils() {
    }

    /**
     * 判断是否为空（null或文本长度为0）
     *
     * @param str 字符串或其他对象
     * @return boolean 为空返回true
     */
    public static boolean isEmpty(Object str) {
        // Any object is judged by its toString text, so an empty StringBuilder counts as empty
        // while a string of spaces does not.
        return str == null || str.toString().isEmpty();
    }

    /**
     * 截取字符串，超过最大长度时只保留前面的部分
     *
     * @param maxLength 最大长度
     * @param str 字符串
     * @return java.lang.String 截取后的字符串，为null时返回null
     */
    public static String limitStringLength(int maxLength, String str) {
        // Example: maxLength 3 turns "abcdef" into "abc"; a negative maxLength makes substring
        // throw StringIndexOutOfBoundsException.
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * 判断字符串是否不为空
     *
     * @param str 字符串
     * @return boolean 不为空返回true
     */
    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 判断是否为空白：null，或内容为空、只含空白字符的字符串（StringBuilder等）；其他对象不为空白
     *
     * @param obj 字符串或其他对象
     * @return boolean 为空白返回true
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        // Unlike isEmpty, a non-text object such as an Integer is never blank, whatever its
        // toString returns.
        if (!(obj instanceof CharSequence)) {
            return false;
        }
        CharSequence str = (CharSequence) obj;
        // Character.isWhitespace counts tabs and line breaks as blank; an empty sequence skips the
        // loop and is blank.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否不为空白
     *
     * @param obj 字符串或其他对象
     * @return boolean 不为空白返回true
     */
    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    /**
     * 比较两个字符串是否相等，两个都为null时视为相等
     *
     * @param str1 字符串1
     * @param str2 字符串2
     * @return boolean 相等返回true
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 判断是否为合法的http或https地址
     *
     * @param url 地址
     * @return boolean 合法返回true
     */
    public static boolean isUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            // The trimmed text is parsed, so surrounding spaces do not fail the check; new URL
            // throws MalformedURLException for a protocol it has no handler for.
            URL urlObj = new URL(url.trim());
            // 只允许http、https协议，且必须有主机名
            String protocol = urlObj.getProtocol();
            if (!HTTP.equalsIgnoreCase(protocol) && !HTTPS.equalsIgnoreCase(protocol)) {
                return false;
            }
            String host = urlObj.getHost();
            if (host == null || host.isEmpty()) {
                return false;
            }
            // 校验地址中不含非法字符（如空格）
            urlObj.toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    /**
     * 压缩字符串：UTF-8编码后gzip压缩，再转为Base64文本
     *
     * @param str 字符串
     * @return java.lang.String 压缩后的Base64文本
     */
    public static String compressString(String str) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try writes the gzip trailer, which is why
        // outputStream is read only after the block.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            // A null str throws NullPointerException here, which the IOException catch does not
            // turn into RiccBizException.
            gzipOutputStream.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RiccBizException(ResManager.loadKDString("字符串压缩失败。", "StringUtils_0", "sys-ricc-platform"), e);
        }
        return Base64.getEncoder().encodeToString(outputStream.toByteArray());
    }

    /**
     * 用分隔符连接数组元素，null元素按空字符串处理
     *
     * @param array 数组
     * @param separator 分隔符，为null时按空字符串处理
     * @return java.lang.String 连接后的字符串，数组为null时返回null
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // The separator goes before every element but the first, so nulls still take a slot:
            // {"a", null, "b"} with "," gives "a,,b", and an empty array gives "".
            if (i > 0 && separator != null) {
                joined.append(separator);
            }
            if (array[i] != null) {
                joined.append(array[i]);
            }
        }
        return joined.toString();
    }

    /**
     * 去掉字符串中的空白字符（空格、制表符、回车、换行）
     *
     * @param str 字符串
     * @return java.lang.String 去掉空白后的字符串，为null时返回空字符串
     */
    public static String replaceBlank(String str) {
        // The regex \s matches only ASCII whitespace, so a non-breaking space is kept.
        return str == null ? "" : str.replaceAll("\\s", "");
    }
}
