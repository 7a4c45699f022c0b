// Stand-in for the Kingdee platform's node of a metadata diff: an XML element, its status and its property values before and after.
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DcTreeNode {

    private String id;
    private String parentId;
    private String name;
    /** add, remove, edit, or empty when the element itself did not change */
    private String status = "";
    /** {name, caption, baseValue, currValue} per attribute or value element */
    private List<Map<String, String>> properties = new ArrayList<>();
    private List<DcTreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Map<String, String>> getProperties() {
        return properties;
    }

    public void setProperties(List<Map<String, String>> properties) {
        this.properties = properties;
    }

    public List<DcTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<DcTreeNode> children) {
        this.children = children;
    }

    /** the element or an element below it changed */
    public boolean changed() {
        if (status != null && !status.isEmpty()) {
            return true;
        }
        for (DcTreeNode child : children) {
            if (child.changed()) {
                return true;
            }
        }
        return false;
    }
}
