// Stand-in for the Kingdee platform's main entity type (a bill, base data or form entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Meta;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** the app of the entity, as its metadata names it */
    public String getAppId() {
        return Meta.form(getName()).appId;
    }

    /** every field by name, those of the entries too (an entry's own name maps to the entry) */
    public java.util.Map<String, IDataEntityProperty> getAllFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            java.util.Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            fields.putIfAbsent(p.getName(), p);
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                addFields(((kd.bos.entity.property.EntryProp) p).getItemType(), fields);
            }
        }
    }

    /** the main organisation field: the first organisation field of the header, or null */
    public String getMainOrg() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }

    /** a field of the header by name, or null */
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
