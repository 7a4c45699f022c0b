// Stand-in for the Kingdee platform's app package helpers.
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class AppPackageUtil {

    private AppPackageUtil() {
    }

    /** the rest of the stream, which stays open (a zip entry) */
    public static byte[] readFileContentToByteArr(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }
}
