// Stand-in for the Kingdee platform's tree list view: the list shows the rows of the current group and the groups below it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView, TreeNodeClickListener {

    public static final String TREE_KEY = "treeview";

    private TreeListModel treeModel;

    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel(((BasedataProp) getForm().entityType.getProperty(getForm().treeField)).getBaseEntityId());
        }
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl(TREE_KEY);
    }

    /** the tree is read before the rows */
    @Override
    public void opened() {
        getTreeModel();
        treeModel.refresh();
        getTreeView().addNodes(treeModel.getRoot().getChildren() == null ? new ArrayList<TreeNode>() : treeModel.getRoot().getChildren());
        getTreeView().addTreeNodeClickListener(this);
        super.opened();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        refresh();
    }

    @Override
    protected List<QFilter> treeFilters() {
        List<QFilter> filters = new ArrayList<>();
        TreeNode node = treeModel == null || treeModel.getRoot() == null ? null
                : treeModel.getRoot().getTreeNode(String.valueOf(treeModel.getCurrentNodeId()));
        if (node != null && node != treeModel.getRoot()) {
            List<Long> ids = new ArrayList<>();
            collect(node, ids);
            filters.add(new QFilter(getForm().treeField + ".id", "in", ids));
        }
        return filters;
    }

    private static void collect(TreeNode node, List<Long> ids) {
        ids.add(Long.parseLong(node.getId()));
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            collect(child, ids);
        }
    }
}
