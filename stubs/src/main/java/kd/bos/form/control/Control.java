// Stand-in for the Kingdee platform's control of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class Control {

    private String key;
    private IFormView view;

    /** set by the view that creates the control */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** the view calls the listener when the user clicks this control */
    public void addClickListener(ClickListener listener) {
        ((FormView) view).addClickListener((AbstractFormPlugin) listener, key);
    }
}
