// Stand-in for the Kingdee platform's list box: its items and item-click listeners; the shell prints the items.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.stub.Host;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        for (ListboxItem item : items) {
            Host.print("LISTBOX " + getKey() + ": " + item.getId() + " " + item.getText());
        }
    }

    /** the user clicks an item */
    public void click(String itemId) {
        ListboxEvent e = new ListboxEvent(this, itemId);
        for (ListboxClickListener listener : new ArrayList<>(listeners)) {
            listener.listboxClick(e);
        }
    }
}
