// Stand-in for the Kingdee platform's zip input stream (optionally with a password); hands on to zip4j and reports a wrong password as "Wrong Password".
package kd.bos.zip.io.inputstream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import kd.bos.zip.model.LocalFileHeader;
import net.lingala.zip4j.exception.ZipException;

public class ZipInputStream extends InputStream {

    private final net.lingala.zip4j.io.inputstream.ZipInputStream in;
    private final boolean hasPassword;
    /** the current entry, read whole when it is reached so that its checksum (and so the password) is verified at once */
    private InputStream entry = new ByteArrayInputStream(new byte[0]);

    public ZipInputStream(InputStream inputStream, char[] password, Charset charset) {
        in = new net.lingala.zip4j.io.inputstream.ZipInputStream(inputStream, password, charset);
        hasPassword = password != null && password.length > 0;
    }

    public ZipInputStream(InputStream inputStream, Charset charset) {
        in = new net.lingala.zip4j.io.inputstream.ZipInputStream(inputStream, charset);
        hasPassword = false;
    }

    /** the next entry, or null after the last one; its content is then read through this stream */
    public LocalFileHeader getNextEntry() throws IOException {
        net.lingala.zip4j.model.LocalFileHeader header;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            header = in.getNextEntry();
            if (header == null) {
                entry = new ByteArrayInputStream(new byte[0]);
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                content.write(buffer, 0, n);
            }
        } catch (ZipException e) {
            throw wrongPassword(e);
        }
        entry = new ByteArrayInputStream(content.toByteArray());
        return new LocalFileHeader(header);
    }

    /** a wrong (or missing) password in the platform's words; other faults as they are */
    private IOException wrongPassword(ZipException e) {
        if (e.getType() == ZipException.Type.WRONG_PASSWORD || e.getType() == ZipException.Type.CHECKSUM_MISMATCH && hasPassword) {
            return new IOException(hasPassword ? "Wrong Password for the zip entry" : "empty or null password for an encrypted zip entry", e);
        }
        return e;
    }

    @Override
    public int read() throws IOException {
        return entry.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return entry.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return entry.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
