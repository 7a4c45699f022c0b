// Stand-in for the Kingdee platform's tree-list plug-in base class.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
