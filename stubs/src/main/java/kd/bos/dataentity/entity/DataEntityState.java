// Stand-in for the Kingdee platform's data-entity state: whether the object is saved in the database.
package kd.bos.dataentity.entity;

import kd.bos.servicehelper.QueryServiceHelper;

public class DataEntityState {

    private final DynamicObject dataEntity;

    DataEntityState(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** the object is saved: a row of its entity has its primary key */
    public boolean getFromDatabase() {
        Object pk = dataEntity.getPkValue();
        // Unlike the platform, whose state is set when an object is loaded or saved, this stub
        // queries the database on every call and gives false for every entry row.
        if (pk == null || "0".equals(String.valueOf(pk)) || dataEntity.getDataEntityType().getParent() != null) {
            return false;
        }
        return QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(), pk);
    }
}
