// Stand-in for the Kingdee platform's ModifierProp field property.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

    public ModifierProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType, baseEntityId);
    }
}
