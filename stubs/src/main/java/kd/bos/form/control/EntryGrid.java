// Stand-in for the Kingdee platform's entry grid.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class EntryGrid extends AbstractGrid {

    /** a property of a column, such as its header; the shell prints it */
    public void setColumnProperty(String column, String property, Object value) {
        Host.print("COLUMN " + getKey() + "." + column + " " + property + " = " + value);
    }
}
