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

    /** the main organisation field: the first organisation field of the header, or null */
    public String getMainOrg() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }
}
