// Stand-in for the Kingdee platform's builder of an entity's field tree (for condition forms).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public final class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /** the entity as root, its fields as children: id the field key, text its name */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, Object option) {
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            root.addChild(new TreeNode(type.getName(), p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue()));
        }
        return root;
    }
}
