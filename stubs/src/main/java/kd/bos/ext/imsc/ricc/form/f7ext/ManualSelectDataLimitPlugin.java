// Stand-in for the platform extension's F7 list plug-in of a pack scheme's manual selection: the list returns the ticked rows (btnok).
package kd.bos.ext.imsc.ricc.form.f7ext;

import kd.bos.list.plugin.AbstractListPlugin;

public class ManualSelectDataLimitPlugin extends AbstractListPlugin {
}
