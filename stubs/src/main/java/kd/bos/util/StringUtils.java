// Stand-in for the Kingdee platform's string helpers, as in kd.bos.dataentity.utils.
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
