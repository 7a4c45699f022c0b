// Stand-in for the Kingdee platform's run-mode service: the stand-in's environment has no cloud or app blacklist.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

public final class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    /** blacklisted apps: id to number */
    public static Map<String, String> getAppBlacklist() {
        return new HashMap<>();
    }

    /** blacklisted clouds: id to number */
    public static Map<String, String> getCloudBlacklist() {
        return new HashMap<>();
    }
}
