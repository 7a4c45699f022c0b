// Stand-in for the Kingdee platform's ways to show a form.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, Floating, InCurrentForm
}
