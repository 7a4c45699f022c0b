// Stand-in for the Kingdee platform's IFrame control: the page it shows; the shell prints its address.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class IFrame extends Control {

    public void setSrc(String src) {
        Host.print("IFRAME " + getKey() + " " + src);
    }
}
