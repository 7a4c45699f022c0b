// Stand-in for the Kingdee platform's long property (such as a long primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
