// Stand-in for the Kingdee platform's portal settings: the stand-in shows the classic portal.
package kd.bos.login.service;

public final class NewPortalService {

    private NewPortalService() {
    }

    public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
        return false;
    }
}
