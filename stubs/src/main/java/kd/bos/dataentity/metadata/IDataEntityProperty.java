// Stand-in for the Kingdee platform's data-entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** the entity or entry the property belongs to */
    IDataEntityType getParent();
}
