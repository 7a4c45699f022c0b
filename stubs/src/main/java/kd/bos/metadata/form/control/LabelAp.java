// Stand-in for the Kingdee platform's label metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private String textAlign;
    private Boolean autoTextWrap;
    private String lineHeight;

    @Override
    protected String getType() {
        return "Label";
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "ta", textAlign);
        put(control, "atw", autoTextWrap);
        put(control, "lh", lineHeight);
        return control;
    }
}
