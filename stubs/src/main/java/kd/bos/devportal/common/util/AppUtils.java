// Stand-in for the Kingdee platform's development-portal utilities: deleting export folders, the portal's log and its page permission check.
package kd.bos.devportal.common.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class AppUtils {

    private static final Log LOG = LogFactory.getLog(AppUtils.class);

    private AppUtils() {
    }

    /** deletes the file or the folder with all it holds */
    public static void deleteKd(File file) {
        FileUtils.deleteQuietly(file);
    }

    /** whether the current user has the permission item on the page (an administrator has them all) */
    public static boolean checkPagePermission(String formNumber, String permItemId) {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(
                kd.bos.context.RequestContext.get().getCurrUserId(), null, formNumber, permItemId);
    }

    /** logs a failure of the development portal for the entity and operation */
    public static void addLog(String entityNumber, String operation, String message) {
        LOG.error(entityNumber + " " + operation + ": " + message);
    }
}
