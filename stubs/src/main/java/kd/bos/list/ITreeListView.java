// Stand-in for the Kingdee platform's tree list view: a list with a group tree beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {

    ITreeModel getTreeModel();

    TreeView getTreeView();
}
