// Stand-in for the Kingdee platform's zip file (with an optional password); hands on to zip4j.
package kd.bos.zip;

import java.io.File;
import java.io.IOException;

import kd.bos.zip.model.ZipParameters;

public class ZipFile {

    private final net.lingala.zip4j.ZipFile zipFile;

    public ZipFile(String path) {
        zipFile = new net.lingala.zip4j.ZipFile(path);
    }

    public ZipFile(String path, char[] password) {
        zipFile = new net.lingala.zip4j.ZipFile(path, password);
    }

    public void addFile(File file, ZipParameters parameters) throws IOException {
        zipFile.addFile(file, parameters.toZip4j());
    }

    public void addFolder(File folder, ZipParameters parameters) throws IOException {
        zipFile.addFolder(folder, parameters.toZip4j());
    }
}
