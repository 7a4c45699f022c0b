/*
 * Converts between byte arrays and hexadecimal text, writing two lowercase digits per byte and
 * reading either case back.
 */
package kd.sys.ricc.common.util;

/**
 * 十六进制编解码工具类
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * 字节数组转为十六进制字符串（小写）
     *
     * @param bytes 字节数组
     * @return java.lang.String 十六进制字符串
     */
    public static String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift is arithmetic, so the mask is needed: for byte -1, -1 >> 4 is still -1,
            // and & 0x0F turns it into 15, the digit f.
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串（大小写均可）转为字节数组
     *
     * @param hex 十六进制字符串
     * @return byte[] 字节数组
     * @throws IllegalArgumentException 长度为奇数或含非十六进制字符时抛出
     */
    public static byte[] decode(String hex) {
        // Odd lengths are rejected first because each byte needs exactly two characters.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string length must be even: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a character that is not a base-16 digit, and the
            // message points at the first bad character of the pair.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Illegal hex character at index " + (high < 0 ? i * 2 : i * 2 + 1));
            }
            // Example: "1a" gives high 1 and low 10, so (1 << 4) | 10 = 26.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
