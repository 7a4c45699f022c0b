// Stand-in for the Kingdee platform's entity metadata cache, built from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.entity.operate.Operations;
import kd.bos.stub.Meta;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.entityType(number);
    }

    public static Operations getDataEntityOperations(String number) {
        return new Operations(Meta.form(number).operations);
    }
}
