// Stand-in for the Kingdee platform's environment type: the system property ricc.envtype=prod makes a production environment.
package kd.bos.metadata.devportal;

public final class EnvTypeHelper {

    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return "prod".equals(System.getProperty("ricc.envtype"));
    }
}
