// Stand-in for the Kingdee platform's client state of an entry grid: the row the user is on.
package kd.bos.form.control;

public class EntryState {

    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    private int[] selectedRows = new int[0];

    public EntryState(int focusRow, int[] selectedRows) {
        this(focusRow);
        this.selectedRows = selectedRows.clone();
    }

    /** the rows the user ticked */
    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }
}
