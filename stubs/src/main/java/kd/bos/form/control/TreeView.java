// Stand-in for the Kingdee platform's tree control: its nodes, the focused node and node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();

    /** what the client tells of the tree: the focused node as {id, parentid, text} */
    public static class TreeState {
        private final Map<String, Object> focusNode = new HashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return state;
    }

    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        state.focusNode.clear();
        if (node != null) {
            state.focusNode.put("id", node.getId());
            state.focusNode.put("parentid", node.getParentid());
            state.focusNode.put("text", node.getText());
        }
    }

    /** the user clicks a node: it gets the focus, then the listeners hear of it */
    public void click(String nodeId) {
        TreeNode node = null;
        for (TreeNode root : nodes) {
            node = node == null ? root.getTreeNode(nodeId) : node;
        }
        if (node == null) {
            throw new IllegalArgumentException("树节点不存在：" + nodeId);
        }
        focusNode(node);
        TreeNodeEvent e = new TreeNodeEvent(this, node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(e);
        }
    }
}
