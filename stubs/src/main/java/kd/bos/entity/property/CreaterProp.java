// Stand-in for the Kingdee platform's CreaterProp field property.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    public CreaterProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType, baseEntityId);
    }
}
