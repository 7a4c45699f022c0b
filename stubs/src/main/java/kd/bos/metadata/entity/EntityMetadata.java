// Stand-in for the Kingdee platform's entity metadata: its fields and their columns, from the entity type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    /** a header field by key, or null */
    public Field getFieldByKey(String key) {
        IDataEntityProperty p = type.getProperty(key);
        return p == null ? null : new Field(p.getAlias());
    }

    /** a field of the entity: its column */
    public static class Field {
        private final String fieldName;

        Field(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
