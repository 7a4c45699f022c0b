// Stand-in for the Kingdee platform's split container.
package kd.bos.form.control;

public class SplitContainer extends Control {

    /**
     * This stub does nothing and ignores both arguments; on the platform the panel on that side is
     * hidden or shown on the client.
     */
    public void hidePanel(SplitDirection direction, boolean hide) {
    }
}
