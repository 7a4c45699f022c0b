// Stand-in for the Kingdee platform's list-box item-click listener.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent event);
}
