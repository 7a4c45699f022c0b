// Stand-in for the platform extension's list plug-in that ricc attaches to the ISC scheme, trigger and flow lists of its sync schemes: it only loads.
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.list.plugin.AbstractListPlugin;

public class TriggerSchemaTreeExtPlugin extends AbstractListPlugin {
}
