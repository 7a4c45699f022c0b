// Stand-in for the Kingdee platform's tab control: the stand-in's client shows the form's first tab page.
package kd.bos.form.container;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class Tab extends Container {

    private String activeTab;

    private final java.util.List<kd.bos.form.control.events.TabSelectListener> selectListeners = new java.util.ArrayList<>();

    /** the listeners hear when the user selects a tab page */
    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        selectListeners.add(listener);
    }

    /** the plug-in shows a tab page; the shell prints it */
    public void activeTab(String tabKey) {
        activeTab = tabKey;
        kd.bos.stub.Host.print("TAB " + getKey() + ": " + tabKey);
    }

    /** the key of the tab page the user sees: the one a plug-in showed, else the first control of type TabPage in the form's metadata */
    public String getCurrentTab() {
        if (activeTab != null) {
            return activeTab;
        }
        for (Map.Entry<String, String> control : ((FormView) getView()).getForm().controls.entrySet()) {
            if ("TabPage".equals(control.getValue())) {
                return control.getKey();
            }
        }
        return null;
    }
}
