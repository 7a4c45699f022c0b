// Stand-in for the Kingdee platform's markdown control: the text it shows.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

public class Markdown extends Control {

    public static final String Edit = "edit";

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Host.print("MARKDOWN " + getKey() + ": " + text.replace("\n", "\\n"));
    }

    public void setModelType(String modelType) {
    }
}
