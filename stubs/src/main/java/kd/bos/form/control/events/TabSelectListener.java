// Stand-in for the Kingdee platform's tab selection listener.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
