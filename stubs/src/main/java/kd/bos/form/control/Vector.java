// Stand-in for the Kingdee platform's vector (font icon) control: clickable, its font class shows a tick.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.stub.Host;

public class Vector extends Control {

    public void setKey(String key) {
        bind(key, getView());
    }

    public void setView(IFormView view) {
        bind(getKey(), view);
    }

    public void setFontClass(String fontClass) {
        Host.print("CLIENT " + getKey() + ".fontClass = " + fontClass);
    }
}
