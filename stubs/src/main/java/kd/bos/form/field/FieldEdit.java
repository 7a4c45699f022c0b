// Stand-in for the Kingdee platform's field editor.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** the stand-in's client checks no required input */
    public void setMustInput(boolean mustInput) {
    }

    /**
     * Tips are dropped here; the platform shows them on the field.
     */
    public void addTips(Tips tips) {
    }
}
