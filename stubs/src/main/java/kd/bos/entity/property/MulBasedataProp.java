// Stand-in for the Kingdee platform's multi-select base-data property: a collection of rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp implements IBasedataField {

    private final String baseEntityId;

    public MulBasedataProp(String name, String fieldType, String baseEntityId, DynamicObjectType itemType) {
        super(name, fieldType, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getNumberProp() {
        return "number";
    }
}
