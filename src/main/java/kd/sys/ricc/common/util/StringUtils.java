package kd.sys.ricc.common.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 字符串工具类
 */
public class StringUtils {

    private static final String HTTP = "http";

    private static final String HTTPS = "https";

    private StringUtils() {
    }

    /**
     * 判断字符串是否为空（null或长度为0）
     *
     * @param str 字符串
     * @return boolean 为空返回true
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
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
}
