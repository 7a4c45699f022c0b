// Stand-in for the Kingdee platform's label: the shell prints the texts set on it.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class Label extends Control {

    private String text;

    /** the shell prints a text when it changes */
    public void setText(String text) {
        if (!String.valueOf(text).equals(String.valueOf(this.text))) {
            Host.print("LABEL " + getKey() + ": " + text);
        }
        this.text = text;
    }
}
