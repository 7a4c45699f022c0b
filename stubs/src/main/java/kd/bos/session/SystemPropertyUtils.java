// Stand-in for the Kingdee platform's tenant system properties: the stand-in has one tenant, whose properties are the JVM's system properties.
package kd.bos.session;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
