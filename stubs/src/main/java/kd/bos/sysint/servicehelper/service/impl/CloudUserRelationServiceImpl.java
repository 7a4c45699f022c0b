// Stand-in for the Kingdee platform's service of the users' bound Kingdee Cloud accounts: the bos_cloud_user_relation rows of a user.
package kd.bos.sysint.servicehelper.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.service.ICloudUserRelationService;

public class CloudUserRelationServiceImpl implements ICloudUserRelationService {

    @Override
    public DynamicObject[] getCloudUserRelation(Long userId) {
        return BusinessDataServiceHelper.load("bos_cloud_user_relation", "user, uid, identity",
                new QFilter("user", "=", userId).toArray());
    }
}
