// Stand-in for the Kingdee platform's metadata service, built from metadata/<number>.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.entityType(number);
    }
}
