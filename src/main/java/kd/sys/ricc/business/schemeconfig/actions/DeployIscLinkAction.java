/*
 * Asks the integration service to deploy the connection numbered ricc_ierp_link, the number
 * CreateIscLinkAction gives its remote link, using the current system URL and secret from the
 * scheme record. It appends the service's own message to the action on failure, and otherwise sets
 * status 3 and progress 5.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * description: 部署集成连接
 *
 */
public class DeployIscLinkAction extends AbstractIscInitAction {

    /**
     * 创建一个新的DeployIscLinkAction实例
     * 初始化构造函数，设置ID和名称
     */
    public DeployIscLinkAction() {
        setId(IscInitActionHelper.ACTION_DEPLOYISCLINK_PK);
        setName(ResManager.loadKDString("部署集成连接",
            "DeployIscLinkAction_0", "sys-ricc-platform"));

    }

    /**
     * 部署集成连接
     *
     */
    @Override
    public void doAction() {
        // Only the two fields used below are loaded. The secret is read through the connectionenv
        // reference path.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(
            1384008697021203456L,
            "ricc_schemeconfig",
            "current_sys_url, connectionenv.appsecuret");
        // 部署连接请求参数
        Map<String, Object> request = new HashMap<>(4);
        request.put("ierpUrl", config.getString("current_sys_url"));
        request.put("number", "ricc_ierp_link");
        request.put("password", config.getString("connectionenv.appsecuret"));
        request.put("permissionMode", "PUBLIC");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
            "isc", "iscb", "ISCDataCopyService", "deployConnection", new Object[] {request});
        // The service's message is appended as-is on failure, and nothing else is changed.
        boolean success = (Boolean) result.get("success");
        if (!success) {
            setStatus(4);
            getMsg().append(result.get("message"));
            return;
        }
        setStatus(3);
        getMsg().append(ResManager.loadKDString("部署成功",
            "DeployIscLinkAction_1", "sys-ricc-platform"));
        setProgress(5);
    }
}
