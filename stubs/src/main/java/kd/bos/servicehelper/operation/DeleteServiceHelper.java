// Stand-in for the Kingdee platform's delete service: deletes rows and their entries without running an operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Orm.query(entityName, filters, null, -1)) {
            pks.add(obj.getPkValue());
        }
        return Orm.delete(Meta.entityType(entityName), pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(Meta.entityType(type.getName()), new ArrayList<>(Arrays.asList(pks)));
    }
}
