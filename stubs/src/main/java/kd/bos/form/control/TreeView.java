// Stand-in for the Kingdee platform's tree control: its nodes, the focused and the ticked nodes, node-click and expand listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    /** what the client tells of the tree: the focused node as {id, parentid, text}, and the ticked nodes */
    public class TreeState {
        private final Map<String, Object> focusNode = new HashMap<>();
        private final Set<String> checked = new HashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        /** the ids of the ticked nodes, in the tree's order */
        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> node : getSelectedNodes()) {
                ids.add((String) node.get("id"));
            }
            return ids;
        }

        /** the ticked nodes as {id, parentid, text}, in the tree's order */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            walk(nodes, node -> {
                if (checked.contains(node.getId())) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", node.getId());
                    map.put("parentid", node.getParentid());
                    map.put("text", node.getText());
                    selected.add(map);
                }
            });
            return selected;
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        addNodes(Collections.singletonList(node));
    }

    /** a node the tree has is replaced, with its children */
    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void updateNodes(List<TreeNode> nodes) {
        addNodes(nodes);
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            List<TreeNode> siblings = siblingsOf(nodes, id);
            if (siblings != null) {
                siblings.removeIf(n -> id.equals(n.getId()));
            }
            state.checked.remove(id);
        }
    }

    /** the node and the nodes below it lose their tick */
    public void uncheckNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            walk(Collections.singletonList(node), n -> state.checked.remove(n.getId()));
        }
    }

    /** the user ticks a node: it and the nodes loaded below it are ticked */
    public void tick(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("树节点不存在：" + nodeId);
        }
        walk(Collections.singletonList(node), n -> state.checked.add(n.getId()));
    }

    /** the user expands a node: the listeners load its children */
    public void expandNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("树节点不存在：" + nodeId);
        }
        TreeNodeEvent e = new TreeNodeEvent(this, node.getParentid(), nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(e);
        }
    }

    /** the tree as the shell prints it: one node a line, indented, ticked nodes marked with * */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        print(nodes, "", lines);
        return lines;
    }

    private void print(List<TreeNode> level, String indent, List<String> lines) {
        for (TreeNode node : level) {
            lines.add(indent + (state.checked.contains(node.getId()) ? "* " : "  ") + node.getId() + " " + node.getText());
            if (node.getChildren() != null) {
                print(node.getChildren(), indent + "  ", lines);
            }
        }
    }

    private TreeNode find(String nodeId) {
        for (TreeNode root : nodes) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** the list that holds the node: the roots or its parent's children */
    private static List<TreeNode> siblingsOf(List<TreeNode> level, String nodeId) {
        for (TreeNode node : level) {
            if (nodeId.equals(node.getId())) {
                return level;
            }
            List<TreeNode> found = node.getChildren() == null ? null : siblingsOf(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void walk(List<TreeNode> level, Consumer<TreeNode> action) {
        for (TreeNode node : level) {
            action.accept(node);
            if (node.getChildren() != null) {
                walk(node.getChildren(), action);
            }
        }
    }

    /** the plug-in ticks a node (the nodes below it keep their state) */
    public void checkNode(TreeNode node) {
        state.checked.add(node.getId());
    }

    /** the plug-in ticks the nodes, without the nodes below them */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            state.checked.add(node.getId());
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /**
     * nodes go under their parent when the tree has it, else at the top; a node the tree has is replaced; nodes the plug-in
     * read back from JSON (maps) are taken as nodes
     */
    public void addNodes(List<TreeNode> nodes) {
        for (Object item : nodes) {
            TreeNode node = item instanceof TreeNode ? (TreeNode) item : JSON.parseObject(JSON.toJSONString(item), TreeNode.class);
            List<TreeNode> siblings = siblingsOf(this.nodes, node.getId());
            TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
            if (siblings != null) {
                for (int i = 0; i < siblings.size(); i++) {
                    if (node.getId().equals(siblings.get(i).getId())) {
                        siblings.set(i, node);
                    }
                }
            } else if (parent != null) {
                parent.addChild(node);
            } else {
                this.nodes.add(node);
            }
        }
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return state;
    }

    /**
     * This stub does nothing and ignores the id; on the platform the client expands the node.
     */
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
        TreeNode node = find(nodeId);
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
