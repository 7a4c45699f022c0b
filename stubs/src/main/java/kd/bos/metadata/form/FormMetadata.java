// Stand-in for the Kingdee platform's form metadata: id, number, name and the form it extends.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.stub.Meta;

public class FormMetadata extends AbstractMetadata {

    private final String id;
    private final String key;
    private final String parentId;
    private String entityId;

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

    /** the id of the form whose entity this form shows: its own id, or another's for a layout */
    public String getEntityId() {
        return entityId == null ? id : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** the forms this one inherits from: the stand-in records only the form it extends */
    public String getInheritPath() {
        return parentId == null ? null : parentId.trim();
    }

    /** the controls of the form's metadata (an attachment panel as AttachmentPanelAp) */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        for (Map.Entry<String, String> control : Meta.form(key).controls.entrySet()) {
            String type = control.getValue();
            ControlAp<?> item = "AttachmentPanel".equals(type) ? new AttachmentPanelAp() : new ControlAp<Object>() {
                @Override
                protected String getType() {
                    return type;
                }
            };
            item.setKey(control.getKey());
            items.add(item);
        }
        return items;
    }
}
