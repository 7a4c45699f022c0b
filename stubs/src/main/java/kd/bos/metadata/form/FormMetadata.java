// Stand-in for the Kingdee platform's form metadata: id, number and the form it extends.
package kd.bos.metadata.form;

public class FormMetadata {

    private final String id;
    private final String key;
    private final String parentId;

    public FormMetadata(String id, String key, String parentId) {
        this.id = id;
        this.key = key;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getParentId() {
        return parentId;
    }
}
