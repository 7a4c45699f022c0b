package kd.sys.ricc.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * MD5摘要工具类（兼容旧版本传输包的签名校验）
 */
public class MD5Util {

    private static final String MD5 = "MD5";

    private MD5Util() {
    }

    /**
     * 校验输入流内容的MD5摘要与签名是否一致
     *
     * @param in 输入流
     * @param sign 签名（十六进制摘要）
     * @return boolean 一致返回true
     * @throws IOException 读取失败
     */
    public static boolean md5CheckForInputStream(InputStream in, String sign) throws IOException {
        // A null sign always fails. The comparison ignores case, so upper- and lower-case hex
        // digests both match.
        return sign != null && sign.equalsIgnoreCase(Sha256Util.digest(in, MD5));
    }
}
