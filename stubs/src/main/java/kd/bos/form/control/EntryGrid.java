// Stand-in for the Kingdee platform's entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.FormDataModel;
import kd.bos.stub.Host;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** the user clicks the hyperlink of a field in a row: the row gets the focus, then the listeners hear of it */
    public void hyperLinkClick(String fieldName, int row) {
        ((FormDataModel) getModel()).setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(e);
        }
    }

    /** the client state: the focus row is the entry's current row */
    public EntryState getEntryState() {
        return new EntryState(((FormDataModel) getModel()).getEntryCurrentRowIndex(getKey()), selectRows);
    }

    /** the listeners hear as the grid packs each cell of a row for the client; the stand-in's client shows no operation columns */
    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
    }

    /** the fore colours of cells by row, then field */
    private final java.util.Map<Integer, java.util.Map<String, String>> foreColors = new java.util.TreeMap<>();

    /** cell colours on the client: the shell prints them after the row */
    public void setCellStyle(List<CellStyle> cellStyles) {
        for (CellStyle style : cellStyles) {
            foreColors.computeIfAbsent(style.getRow(), r -> new java.util.LinkedHashMap<>()).put(style.getFieldKey(), style.getForeColor());
        }
    }

    /** the fore colours of a row's cells, by field */
    public java.util.Map<String, String> getForeColors(int row) {
        return foreColors.getOrDefault(row, new java.util.LinkedHashMap<>());
    }

    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new java.util.ArrayList<>();
    private int[] selectRows = new int[0];

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** the user clicks a cell of a row */
    public void cellClick(String fieldKey, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, row, fieldKey);
        for (kd.bos.form.control.events.CellClickListener listener : new java.util.ArrayList<>(cellClickListeners)) {
            listener.cellClick(e);
        }
    }

    /** the rows the user ticked */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** the user ticks rows */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** a property of a column, such as its header; the shell prints it */
    public void setColumnProperty(String column, String property, Object value) {
        Host.print("COLUMN " + getKey() + "." + column + " " + property + " = " + value);
    }
}
