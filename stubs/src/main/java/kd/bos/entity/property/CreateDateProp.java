// Stand-in for the Kingdee platform's CreateDateProp field property.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
