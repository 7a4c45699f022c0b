// Stand-in for the platform extension's list plug-in that ricc attaches to a config item's dynamic-form data list.
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.list.plugin.AbstractListPlugin;

public class DynamicListPlugin extends AbstractListPlugin {
}
