// Stand-in for the Kingdee platform's listener of hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
