// Stand-in for the Kingdee platform's zip local file header (an entry read from a zip stream); hands on to zip4j.
package kd.bos.zip.model;

public class LocalFileHeader {

    private final net.lingala.zip4j.model.LocalFileHeader header;

    public LocalFileHeader(net.lingala.zip4j.model.LocalFileHeader header) {
        this.header = header;
    }

    /** the entry's name inside the zip (with its folders) */
    public String getFileName() {
        return header.getFileName();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public boolean isEncrypted() {
        return header.isEncrypted();
    }
}
