// Stand-in for the Kingdee platform's form metadata: id, number, name and the form it extends.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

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

    /** the forms this one inherits from: the stand-in records only the form it extends */
    public String getInheritPath() {
        return parentId == null ? null : parentId.trim();
    }
}
