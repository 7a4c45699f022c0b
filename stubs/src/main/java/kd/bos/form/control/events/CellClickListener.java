// Stand-in for the Kingdee platform's listener of clicks on entry-grid cells.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
