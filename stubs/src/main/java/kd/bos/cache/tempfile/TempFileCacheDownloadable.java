// Stand-in for the Kingdee platform's downloadable temp-file cache: a temp file by config key and id, with its name and length.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    /** the temp file, or null when it is unknown or expired */
    Content get(String configKey, String id);

    class Content {
        private final InputStream inputStream;
        private final String filename;
        private final int length;

        public Content(InputStream inputStream, String filename, int length) {
            this.inputStream = inputStream;
            this.filename = filename;
            this.length = length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public int getLength() {
            return length;
        }
    }
}
