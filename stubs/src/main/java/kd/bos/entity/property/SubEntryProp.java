// Stand-in for the Kingdee platform's sub-entry property: rows under an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, String fieldType, DynamicObjectType itemType) {
        super(name, fieldType, itemType);
    }
}
