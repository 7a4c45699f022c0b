// Stand-in for the Kingdee platform's licence service: it answers the product info (the product number) only; it grants nothing.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** the installation's product serial number: the system property ricc.productno, by default KD and the tenant id */
    public static Map<String, String> getProductInfo() {
        Map<String, String> info = new HashMap<>(4);
        info.put("productNo", System.getProperty("ricc.productno", "KD" + RequestContext.get().getTenantId()));
        return info;
    }
}
