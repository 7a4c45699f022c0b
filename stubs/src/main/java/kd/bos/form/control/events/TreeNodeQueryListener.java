// Stand-in for the Kingdee platform's listener of a tree node being expanded (its children are loaded on demand).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
