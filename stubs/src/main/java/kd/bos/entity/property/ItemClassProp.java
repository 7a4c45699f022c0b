// Stand-in for the Kingdee platform's ItemClassProp field property.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String alias, String fieldType, String baseEntityId) {
        this(name, alias, fieldType, baseEntityId, null);
    }

    /** a field whose entity is named by the value of another field of the row */
    public ItemClassProp(String name, String alias, String fieldType, String baseEntityId, String typePropName) {
        super(name, alias, fieldType, baseEntityId);
        this.typePropName = typePropName;
    }

    /** the field that holds the entity this field's value belongs to */
    public String getTypePropName() {
        return typePropName != null ? typePropName : getName() + "type";
    }
}
