// Stand-in for the Kingdee platform's resource manager: returns the Chinese text, with its arguments filled in.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        // The stub ignores resourceId and projectName and returns the given text; the platform
        // looks the text up by resource id for the current language.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
