/*
 * Computes SHA-256 digests of files and streams as hex text and compares a stream's digest with an
 * expected signature. Both public methods go through digest, which reads in 8 KB chunks, so
 * content of any size is hashed without being held in memory whole.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * SHA-256签名工具类
 */
public class Sha256Util {

    private static final String SHA_256 = "SHA-256";

    private Sha256Util() {
    }

    /**
     * 计算文件内容的SHA-256摘要
     *
     * @param file 文件
     * @return java.lang.String 十六进制（小写）摘要
     */
    public static String fileToSha256(File file) {
        // The stream is closed by try-with-resources even when hashing fails, and a read error is
        // rethrown as RiccBizException naming the file.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return digest(in, SHA_256);
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("计算文件“%s”的SHA-256签名失败。",
                    "Sha256Util_0", "sys-ricc-platform"), file.getName()), e);
        }
    }

    /**
     * 校验输入流内容的SHA-256摘要与签名是否一致
     *
     * @param in 输入流
     * @param sign 签名（十六进制摘要）
     * @return boolean 一致返回true
     * @throws IOException 读取失败
     */
    public static boolean signCheckForInputStream(InputStream in, String sign) throws IOException {
        // A null sign returns false without reading the stream; otherwise case is ignored, so an
        // upper-case hex signature still matches. The caller keeps ownership of the stream and
        // must close it.
        return sign != null && sign.equalsIgnoreCase(digest(in, SHA_256));
    }

    /**
     * 计算输入流内容的摘要
     *
     * @param in 输入流
     * @param algorithm 摘要算法
     * @return java.lang.String 十六进制（小写）摘要
     * @throws IOException 读取失败
     */
    static String digest(InputStream in, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int len;
            // Only the len bytes just read are fed in, because the buffer's tail may still hold
            // bytes from an earlier, longer read.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return Hex.encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
