// Stand-in for the Kingdee platform's zip parameters; hands on to zip4j.
package kd.bos.zip.model;

import kd.bos.zip.model.enums.EncryptionMethod;

public class ZipParameters {

    private final net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();

    public void setEncryptFiles(boolean encryptFiles) {
        parameters.setEncryptFiles(encryptFiles);
    }

    public void setEncryptionMethod(EncryptionMethod method) {
        parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.valueOf(method.name()));
    }

    /** zip4j's parameters */
    public net.lingala.zip4j.model.ZipParameters toZip4j() {
        return parameters;
    }
}
