// Stand-in for the Kingdee platform's file service: upload by path, read back, check and delete.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {

    /** stores the item's content at its path and returns that path */
    String upload(FileItem item);

    void download(String url, OutputStream out, String userAgent);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void delete(String url);
}
