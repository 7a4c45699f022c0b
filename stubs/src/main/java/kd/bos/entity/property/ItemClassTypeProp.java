// Stand-in for the Kingdee platform's type field of a bill-directory (item class) field: the entities it may name.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemClassTypeProp extends ComboProp {

    private final Map<String, String> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }

    public Map<String, String> getItemTypes() {
        return itemTypes;
    }
}
