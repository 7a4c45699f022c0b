// Stand-in for the Kingdee platform's DecimalProp field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
