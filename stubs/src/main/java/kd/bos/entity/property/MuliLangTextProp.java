// Stand-in for the Kingdee platform's MuliLangTextProp field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name, String alias, String fieldType) {
        super(name, alias, fieldType);
    }
}
