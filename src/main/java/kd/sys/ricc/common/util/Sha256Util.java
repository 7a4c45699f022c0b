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
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return Hex.encode(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("计算文件“%s”的SHA-256签名失败。",
                    "Sha256Util_0", "sys-ricc-platform"), file.getName()), e);
        }
    }
}
