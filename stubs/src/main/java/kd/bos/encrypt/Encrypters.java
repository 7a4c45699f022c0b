// Stand-in for the Kingdee platform's encryption of short secrets: the stand-in encodes them as Base64 of UTF-8.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {

    private Encrypters() {
    }

    /** the plain text of an encoded string; null stays null */
    public static String decode(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
