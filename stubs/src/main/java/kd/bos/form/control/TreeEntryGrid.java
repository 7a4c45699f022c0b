// Stand-in for the Kingdee platform's tree entry grid: rows with a parent row (pid), expanded on the client.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** rows are shown collapsed or expanded on the client; nothing to show in the stand-in */
    public void setCollapse(boolean collapse) {
    }

    /** the client expands a row; nothing to show in the stand-in */
    public void expand(int row) {
    }

    public void expandOne(int... rows) {
    }
}
