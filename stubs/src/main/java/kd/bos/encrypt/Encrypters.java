// Stand-in for the Kingdee platform's encryption of short secrets: reversible AES under the stand-in platform's own key, as Base64 text.
package kd.bos.encrypt;

import kd.bos.util.EncryptUtils;

public final class Encrypters {

    /** the key of the stand-in platform */
    private static final String PLATFORM_KEY = "kd.bos.encrypt.Encrypters";

    private Encrypters() {
    }

    /** the encrypted text; null stays null */
    public static String encode(String text) {
        return EncryptUtils.encrypt(PLATFORM_KEY, text);
    }

    /** the plain text of an encoded string; null stays null */
    public static String decode(String encoded) {
        return EncryptUtils.decrypt(PLATFORM_KEY, encoded);
    }
}
