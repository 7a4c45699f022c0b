// Stand-in for the Kingdee platform's DateTimeProp field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty implements IFieldHandle {

    public DateTimeProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }

    /** a field is importable unless its metadata says not; the stand-in's metadata has no such flag */
    @Override
    public boolean isImportable() {
        return true;
    }
}
