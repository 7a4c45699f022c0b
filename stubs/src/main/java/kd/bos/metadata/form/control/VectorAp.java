// Stand-in for the Kingdee platform's vector (font icon) metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    private String fontClass;

    @Override
    protected String getType() {
        return "Vector";
    }

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "fontClass", fontClass);
        return control;
    }
}
