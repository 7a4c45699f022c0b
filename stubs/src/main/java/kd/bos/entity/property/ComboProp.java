// Stand-in for the Kingdee platform's combo-box property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }

    /** the caption of an item by its value; the stand-in's metadata has no item captions: the value */
    public String getItemByName(String name) {
        return name;
    }
}
