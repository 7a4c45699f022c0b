// Stand-in for the Kingdee platform's zip encryption methods (zip4j's).
package kd.bos.zip.model.enums;

public enum EncryptionMethod {
    NONE, ZIP_STANDARD, AES
}
