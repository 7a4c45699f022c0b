// Stand-in for the Kingdee platform's ItemClassProp field property.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType, baseEntityId);
    }
}
