// Stand-in for the Kingdee platform's save service: plain saves write the tables, saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OpRunner;
import kd.bos.stub.Orm;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    /**
     * The type argument goes unused here; the platform's helper saves the objects by that given
     * type.
     */
    public static Object[] save(IDataEntityType dataEntityType, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, dataEntities.length);
        return save(objects);
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OpRunner.run(entityNumber, "save", dataEntities, option);
    }
}
