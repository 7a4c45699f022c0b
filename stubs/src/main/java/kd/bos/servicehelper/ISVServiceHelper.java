// Stand-in for the Kingdee platform's developer (ISV) service: the developer identity of this environment, from the system property ricc.isv.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    /** the developer this environment develops as; "kingdee" (the product's own) when the environment names none */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("ricc.isv", "kingdee"));
    }
}
