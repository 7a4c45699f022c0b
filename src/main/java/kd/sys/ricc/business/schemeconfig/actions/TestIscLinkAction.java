/*
 * Tests one integration database link, loaded by a fixed primary key. It passes the link's number
 * to the isc ISCDataCopyService testConnection service. The returned map is then turned into the
 * action's status and message.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 测试配置关联的集成连接
 */
public class TestIscLinkAction extends AbstractIscInitAction {
    private static final String ISC_IERP_LINK = "isc_database_link";
    public TestIscLinkAction() {
        super();
        this.setId(IscInitActionHelper.ACTION_TESTISCLINK_PK);
        this.setName(ResManager.loadKDString("测试集成连接", "TestIscLinkAction_0", "sys-ricc-platform", new Object[0]));
    }
    @Override
    public void doAction() {
        // The link is always looked up by this fixed primary key in isc_database_link; only its
        // number is used afterwards.
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(1437037436273191936L, ISC_IERP_LINK);
        String linkNumber = iscLink.getString("number");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "testConnection", new Object[]{linkNumber});
        // The returned "success" value is unboxed directly, so a result map without that key would
        // throw a NullPointerException.
        boolean success = (boolean)result.get("success");
        if (!success) {
            setStatus(4);
            // On failure, the service's own message is appended unchanged, and progress is left as
            // it was.
            getMsg().append(result.get("message"));
            return;
        }

        // 成功，重置状态
        setStatus(3);
        getMsg().append(ResManager.loadKDString("测试连接成功", "TestIscLinkAction_1", "sys-ricc-platform", new Object[0]));
        setProgress(5);
    }

}
