// Stand-in for the Kingdee platform's event after entry rows are added: the first new row.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {

    private final String entryKey;
    private final int insertRow;

    public AfterAddRowEventArgs(String entryKey, int insertRow) {
        this.entryKey = entryKey;
        this.insertRow = insertRow;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
