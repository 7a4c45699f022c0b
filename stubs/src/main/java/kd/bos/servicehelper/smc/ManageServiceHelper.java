// Stand-in for the Kingdee platform's system-management service: the stand-in's environment disables no app or cloud.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public final class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        return new HashSet<>();
    }

    public static Set<String> getDisabledCloudIds() {
        return new HashSet<>();
    }
}
