// Stand-in for the Kingdee platform's AssistantProp field property.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    public AssistantProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType, baseEntityId);
    }
}
