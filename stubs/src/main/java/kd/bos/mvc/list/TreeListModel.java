// Stand-in for the Kingdee platform's tree model of a tree list: the group tree built from the group entity's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class TreeListModel implements ITreeModel {

    /** the id of the tree's root: all groups */
    public static final String ROOT_ID = "0";

    private final String groupEntity;
    private Map<String, Object> queryParas = new HashMap<>();
    private List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;

    public TreeListModel(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter;
    }

    /** reads the groups that pass the tree filter, in the query's order; a group whose parent is filtered out goes too */
    public void refresh() {
        root = new TreeNode("", ROOT_ID, "全部");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject group : Orm.query(groupEntity, treeFilter.toArray(new QFilter[0]), (String) queryParas.get("order"), -1)) {
            String id = String.valueOf(group.getPkValue());
            DynamicObject parent = group.getDataEntityType().getProperty("parent") == null ? null : group.getDynamicObject("parent");
            parents.put(id, parent == null ? ROOT_ID : String.valueOf(parent.getPkValue()));
            nodes.put(id, new TreeNode(parents.get(id), id, group.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = ROOT_ID.equals(node.getParentid()) ? root : nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
