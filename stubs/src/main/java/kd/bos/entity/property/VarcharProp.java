// Stand-in for the Kingdee platform's text property (such as a text primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {

    public VarcharProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
