// Stand-in for the platform extension's list plug-in that ricc attaches to the ISC service-flow instance list: it only loads.
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.list.plugin.AbstractListPlugin;

public class CheckFlowLogPlugin extends AbstractListPlugin {
}
