// Stand-in for the Kingdee platform's service instance: the stand-in host is one instance of one cluster.
package kd.bos.instance;

public final class Instance {

    private static final String CLUSTER_NAME = "ricc";

    private Instance() {
    }

    public static String getClusterName() {
        return CLUSTER_NAME;
    }
}
