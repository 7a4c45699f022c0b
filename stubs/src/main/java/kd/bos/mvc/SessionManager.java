// Stand-in for the Kingdee platform's session manager: the stand-in host has one session, whose pages are the host's open views.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** an open page's view without firing its plug-ins; null when the page is not open */
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /** an open page's view; null when the page is not open */
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /** an open page's cache; null when the page is not open */
    public IPageCache getPageCache(String pageId) {
        FormView view = Host.view(pageId);
        return view == null ? null : view.getPageCache();
    }
}
