// Stand-in for the Kingdee platform's large-text field editor: a click opens the whole text (the field's <key>_tag value) in a dialog.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class LargeTextEdit extends TextEdit {

    /** the user clicks the field: the dialog shows the whole text, kept in <key>_tag, else in the field itself */
    public void click() {
        DynamicObject data = getView().getModel().getDataEntity();
        String tag = getKey() + "_tag";
        Object text = data.getDataEntityType().getProperty(tag) != null ? data.get(tag) : null;
        if (text == null || text.toString().isEmpty()) {
            text = data.getDataEntityType().getProperty(getKey()) != null ? data.get(getKey()) : null;
        }
        Host.print("TEXT " + getKey() + ": " + (text == null ? "" : text));
    }
}
