// Stand-in for the Kingdee platform's entry grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
