// Stand-in for the Kingdee platform's drop-down field editor; the shell prints the items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Host;

public class ComboEdit extends FieldEdit {

    private String shown;

    /** the shell prints the items when they change */
    public void setComboItems(List<ComboItem> comboItems) {
        StringBuilder s = new StringBuilder("ITEMS " + getKey() + ":");
        for (ComboItem item : comboItems == null ? new ArrayList<ComboItem>() : comboItems) {
            s.append(' ').append(item.getValue()).append('=').append(item.getCaption());
        }
        if (!s.toString().equals(shown)) {
            Host.print(s.toString());
        }
        shown = s.toString();
    }
}
