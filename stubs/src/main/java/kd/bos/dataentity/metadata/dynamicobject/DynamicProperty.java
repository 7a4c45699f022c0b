// Stand-in for the Kingdee platform's dynamic property: a field of an entity, with its type from the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {

    private final String name;
    private final String alias;
    private final String fieldType;
    private DynamicObjectType parent;
    private String mustInputCondition;

    public DynamicProperty(String name, String alias, String fieldType) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** column name in the table */
    @Override
    public String getAlias() {
        return alias;
    }

    /** field type of the metadata file: text, checkbox, basedata, entry ... */
    public String getFieldType() {
        return fieldType;
    }

    /** the stand-in has no field captions: the key */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** the condition under which the field must be entered (a field that must be entered only on a condition); null otherwise */
    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(String mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
