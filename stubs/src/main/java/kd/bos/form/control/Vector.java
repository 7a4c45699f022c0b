// Stand-in for the Kingdee platform's vector (font icon) control: clickable, its font class shows a tick.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

public class Vector extends Control {

    public void setKey(String key) {
        bind(key, getView());
    }

    public void setView(IFormView view) {
        bind(getKey(), view);
    }

    /** the view calls the listener when the user clicks this control */
    public void addClickListener(ClickListener listener) {
        ((FormView) getView()).addClickListener((AbstractFormPlugin) listener, getKey());
    }

    public void setFontClass(String fontClass) {
        Host.print("CLIENT " + getKey() + ".fontClass = " + fontClass);
    }
}
