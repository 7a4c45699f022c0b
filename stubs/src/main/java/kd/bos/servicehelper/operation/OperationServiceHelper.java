// Stand-in for the Kingdee platform's operation service: runs an operation without a view.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.OpRunner;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** the operation on the objects of the given primary keys; it fails when none of them exists */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, Meta.entityType(entityNumber));
        if (objs.length > 0) {
            return OpRunner.run(entityNumber, operationKey, objs, option);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(ResManager.loadKDString("数据不存在。", "OperationServiceHelper_0", "bos-stub"));
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OpRunner.run(entityNumber, operationKey, dataEntities, option);
    }
}
