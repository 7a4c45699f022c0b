// Stand-in for the Kingdee platform's base-data (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Meta;

public class BasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String fieldType, String baseEntityId) {
        super(name, alias, fieldType);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** the type of the referenced objects */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return Meta.refType(baseEntityId);
    }

    public String getNumberProp() {
        return "number";
    }

    public IDataEntityProperty getNumbProp() {
        return getDynamicComplexPropertyType().getProperty(getNumberProp());
    }

    /** a field is importable unless its metadata says not; the stand-in's metadata has no such flag */
    @Override
    public boolean isImportable() {
        return true;
    }
}
