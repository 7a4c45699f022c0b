// Stand-in for the Kingdee platform's service of the users' bound Kingdee Cloud accounts.
package kd.bos.sysint.servicehelper.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICloudUserRelationService {

    DynamicObject[] getCloudUserRelation(Long userId);
}
