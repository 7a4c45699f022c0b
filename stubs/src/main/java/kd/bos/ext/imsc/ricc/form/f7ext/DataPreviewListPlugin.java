// Stand-in for the platform extension's F7 list plug-in of a pack scheme's data preview: the list shows the row's data.
package kd.bos.ext.imsc.ricc.form.f7ext;

import kd.bos.list.plugin.AbstractListPlugin;

public class DataPreviewListPlugin extends AbstractListPlugin {
}
