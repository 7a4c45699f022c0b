/*
 * Runs a dialog that edits one plugin class value: a non-empty config custom parameter fills the
 * class field on open, and OK returns the field's current value to the parent and closes.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

public class PlugincfgPlugin extends AbstractFormPlugin {
	public static final String CONFIG = "config";
	public static final String CLASS = "class";

	public static final String BTNOK = "btnok";
	public static final String BTNCANCEL = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK, BTNCANCEL });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String config = (String) parameter.getCustomParam(CONFIG);
		if (!StringUtils.isEmpty(config)) {
			this.getModel().setValue(CLASS, config);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if (BTNOK.equals(control.getKey())) {
			// The raw field value is returned, not a JSON object, so the caller receives only the
			// class.
			this.getView().returnDataToParent(this.getModel().getValue(CLASS));
			this.getView().close();
		}
	}
}
