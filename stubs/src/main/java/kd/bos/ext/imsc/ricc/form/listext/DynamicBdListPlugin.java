// Stand-in for the platform extension's list plug-in that ricc attaches to a base-data item's data list (Excel items): it only loads.
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.list.plugin.AbstractListPlugin;

public class DynamicBdListPlugin extends AbstractListPlugin {
}
