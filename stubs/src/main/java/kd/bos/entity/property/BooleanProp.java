// Stand-in for the Kingdee platform's BooleanProp field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
