// Stand-in for the Kingdee platform's DateTimeProp field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
