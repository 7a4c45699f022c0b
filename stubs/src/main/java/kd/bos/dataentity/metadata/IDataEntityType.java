// Stand-in for the Kingdee platform's data-entity type interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    /** the entity an entry lies in; null for a main entity */
    IDataEntityType getParent();
}
