/*
 * Handles a root-organization reset event. It reads the reset parameters from the event variables
 * and maps each view id to its new root org id. When both view 15 and view 16 have a root, it
 * rewrites the org columns of a fixed set of role-org, assistant-data and assistant-data-entry
 * rows in the sys database. Every exit path, including the early ones for missing input, returns
 * the event id.
 */
package kd.sys.ricc.mservice.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * @description: 组织变更事件拦截插件，修改ricc的对应的组织id
 */
public class RiccUpdateWithOrgChangeEventPlugin implements IEventServicePlugin {
    /**
     * 操作编码
     */
    private static final String OPERATION_PARAMS = "base_orgchange_resetroot";
    /**
     * 根组织ID
     */
    private static final String PARAMS_NEW_ROOT_ORG = "newrootid";
    /**
     * Keys inside the reset parameters: two arrays of view objects, synchronized and
     * unsynchronized, where each object carries a view id and its new root org id.
     */
    private static final String SYN_PARAMS_VIEW = "synviews";
    private static final String UNSYN_PARAMS_VIEW = "unsynviews";
    private static final String PARAMS_VIEW_ID = "viewid";

    private static final Log log = LogFactory.getLog(RiccUpdateWithOrgChangeEventPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        log.info("ricc handleRootOrgReset start");
        String variableStr = evt.getVariables();
        DBRoute sysRoute = DBRoute.of("sys");

        // 解析事件变量数据
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);
        // When the variables have no reset-parameter object, nothing is updated and the event id
        // is returned.
        JSONObject operationParams = variables.getJSONObject(OPERATION_PARAMS);
        if (operationParams == null) {
            return evt.getEventId();
        }
        JSONArray synViewArray = operationParams.getJSONArray(SYN_PARAMS_VIEW);
        JSONArray unSynViewArray = operationParams.getJSONArray(UNSYN_PARAMS_VIEW);
        // Unsynchronized views are appended after the synchronized ones so both are handled as one
        // list, and the handler stops if the combined list is empty.
        synViewArray.addAll(unSynViewArray);
        if (CollectionUtils.isEmpty(synViewArray)) {
            return evt.getEventId();
        }

        // A view id that appears twice keeps the root of its last occurrence, so an unsynchronized
        // entry overrides a synchronized one with the same id; a missing newrootid is stored as a
        // null value.
        Map<Long, Long> viewOrgMap = new HashMap<>(synViewArray.size());
        for (Object viewMap : synViewArray) {
            JSONObject viewObj = (JSONObject) viewMap;
            Long newRootId = viewObj.getLong(PARAMS_NEW_ROOT_ORG);
            Long viewId = viewObj.getLong(PARAMS_VIEW_ID);
            viewOrgMap.put(viewId, newRootId);
        }
        // An absent key and a present-but-null root both count as missing. View 15 supplies the
        // org for the role-org update and view 16 for the assistant-data updates, and if either is
        // missing nothing is written.
        if (!viewOrgMap.containsKey(15L) || viewOrgMap.get(15L) == null) {
            log.info(ResManager.loadKDString("业务单元视图根组织为空",
                    "RiccUpdateWithOrgChangeEventPlugin_0", "sys-ricc-platform"));
            return evt.getEventId();
        }
        Long rootOrgId1 = viewOrgMap.get(15L);
        if (!viewOrgMap.containsKey(16L) || viewOrgMap.get(16L) == null) {
            log.info(ResManager.loadKDString("主数据控制视图根组织为空",
                    "RiccUpdateWithOrgChangeEventPlugin_1", "sys-ricc-platform"));
            return evt.getEventId();
        }
        Long rootOrgId2 = viewOrgMap.get(16L);
        // The three updates run in one new transaction opened by TX.requiresNew and closed by
        // try-with-resources; the row ids in the statements are fixed, so only those rows change.
        try (TXHandle handle = TX.requiresNew()) {
            // 按业务单元视图根组织更新角色组织
            String updateSql1 = "update t_perm_bizroleorg set forgid = ? "
                    + "where fid in (1554214779973816320,1554215532792652800,1407814994422136832,1407809474541912064)";
            DB.execute(sysRoute, updateSql1, new Object[]{rootOrgId1});
            // 按主数据控制视图根组织更新辅助资料创建组织
            String updateSql2 = "update t_bas_assistantdata set fcreateorgid = ? where fid = 1553483065613971456";
            DB.execute(sysRoute, updateSql2, new Object[]{rootOrgId2});
            String updateSql3 = "update t_bas_assistantdataentry set fcreateorgid = ? "
                    + "where fentryid in (1553483441901760512,1553483579911141376,1553483752791963648)";
            DB.execute(sysRoute, updateSql3, new Object[]{rootOrgId2});
            log.info("ricc handleRootOrgReset end");
            return evt.getEventId();
        }
    }
}
