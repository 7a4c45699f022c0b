// Stand-in for the Kingdee platform's system parameter service: a public parameter is the system property ricc.param.<name>.
package kd.bos.servicehelper.parameter;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** the public parameter's value (true/false as a Boolean); null when it is not set */
    public static Object loadPublicParameterFromCache(String name) {
        String value = System.getProperty("ricc.param." + name);
        if (value == null) {
            return null;
        }
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }

    /** a numeric public parameter (maxuploadsize) as an Integer; 0 when it is not set */
    public static Object getPublicParameter(String name) {
        return Integer.getInteger("ricc.param." + name, 0);
    }
}
