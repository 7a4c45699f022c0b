// Stand-in for the Kingdee platform's tree entry grid: rows with a parent row (pid), expanded on the client.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** the ticked rows: the stand-in's user works on one row, the focus row */
    public int[] getSelectRows() {
        int row = getEntryState().getFocusRow();
        return row < 0 ? new int[0] : new int[]{row};
    }

    /** the client expands a row; nothing to show in the stand-in */
    public void expand(int row) {
    }

    public void expandOne(int... rows) {
    }
}
