// Stand-in for the Kingdee platform's ModifyDateProp field property.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
