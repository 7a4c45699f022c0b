// Stand-in for the Kingdee platform's attachment field property: a multi-select of bd_attachment rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, String fieldType, String baseEntityId, DynamicObjectType itemType) {
        super(name, fieldType, baseEntityId, itemType);
    }
}
