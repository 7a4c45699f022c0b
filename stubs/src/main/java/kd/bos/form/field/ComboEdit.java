// Stand-in for the Kingdee platform's drop-down field editor; the shell prints the items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Host;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        StringBuilder s = new StringBuilder("ITEMS " + getKey() + ":");
        for (ComboItem item : comboItems) {
            s.append(' ').append(item.getValue()).append('=').append(item.getCaption());
        }
        Host.print(s.toString());
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
