// Stand-in for the Kingdee platform's coding-rule service interface.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId);
}
