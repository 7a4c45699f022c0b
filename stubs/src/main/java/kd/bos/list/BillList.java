// Stand-in for the Kingdee platform's list control: the rows of its list view, the focused row, row-click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {

    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) getView()).getCurrentSelectedRowInfo();
    }

    /** every row the list shows, as row infos */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject row : ((kd.bos.mvc.list.ListView) getView()).getRows()) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }

    /** the list reads its rows anew */
    public void refresh() {
        ((kd.bos.mvc.list.ListView) getView()).refresh();
    }

    /** the stand-in's list is ordered by the list plug-ins' order */
    public void setRowSort(String fieldName, int sortType) {
    }

    /** the user clicks a row */
    public void rowClick(int row) {
        ListRowClickEvent e = new ListRowClickEvent(this, row);
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(e);
        }
    }
}
