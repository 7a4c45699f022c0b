// Stand-in for the Kingdee platform's label: the shell prints the texts set on it.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class Label extends Control {

    public void setText(String text) {
        Host.print("LABEL " + getKey() + ": " + text);
    }
}
