// Stand-in for the Kingdee platform's class manager of hot-deployed jars: the stand-in loads no such jars, so it has no class cache to reset.
package kd.bos.upgrade;

public final class ClassManager {

    private ClassManager() {
    }

    public static void reset(String accountId) {
    }
}
