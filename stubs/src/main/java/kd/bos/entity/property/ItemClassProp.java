// Stand-in for the Kingdee platform's ItemClassProp field property.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType, baseEntityId);
    }

    /** the field that holds the entity this field's value belongs to */
    public String getTypePropName() {
        return getName() + "type";
    }
}
