/*
 * Runs as an upgrade hook after SQL scripts are executed and points a fixed set of preset records
 * in the sys database at the current root organizations. It asks the organization service for the
 * roots of two views. If either root is missing it returns success without changing anything.
 * Otherwise it updates role-organization rows with the first root, and assistant data and its
 * entries with the second.
 */
package kd.sys.ricc.mservice.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 升级时将预置数据的组织更新为当前的根组织
 *
 * @see IUpgradeService
 */
public class RiccUpdateWithOrgChangeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(RiccUpdateWithOrgChangeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        log.info("ricc handleRootOrgReset start");
        UpgradeResult upgradeResult = new UpgradeResult();
        // The result is marked successful at the start, so every early exit also reports success.
        upgradeResult.setSuccess(true);
        DBRoute sysRoute = DBRoute.of("sys");

        // 根据固定的组织视图id,查询视图下的最新的根组织id
        List<Long> viewIds = Arrays.asList(15L, 16L);
        Map<Long, Long> rootOrgMap = OrgUnitServiceHelper.getRootOrgId(viewIds);
        if (rootOrgMap == null || rootOrgMap.isEmpty()) {
            return upgradeResult;
        }

        // 两个视图都必须有根组织
        if (!rootOrgMap.containsKey(15L) || rootOrgMap.get(15L) == null) {
            return upgradeResult;
        }
        if (!rootOrgMap.containsKey(16L) || rootOrgMap.get(16L) == null) {
            return upgradeResult;
        }

        Long rootOrgId1 = rootOrgMap.get(15L);
        Long rootOrgId2 = rootOrgMap.get(16L);

        // The three updates run inside a handle from TX.requiresNew, which keeps them apart from
        // any transaction the caller already holds.
        try (TXHandle handle = TX.requiresNew()) {

            // 更新预置业务角色的组织
            String updateSql1 = "update t_perm_bizroleorg set forgid = ? where fid in (1554214779973816320,1554215532792652800,1407814994422136832,1407809474541912064)";
            // Role-organization rows take the root of view 15, while the assistant data header and
            // entry rows below take the root of view 16.
            DB.execute(sysRoute, updateSql1, new Object[]{rootOrgId1});

            // 更新预置辅助资料及其分录的创建组织
            String updateSql2 = "update t_bas_assistantdata set fcreateorgid = ? where fid = 1553483065613971456";
            DB.execute(sysRoute, updateSql2, new Object[]{rootOrgId2});
            String updateSql3 = "update t_bas_assistantdataentry set fcreateorgid = ? where fentryid in (1553483441901760512,1553483579911141376,1553483752791963648)";
            DB.execute(sysRoute, updateSql3, new Object[]{rootOrgId2});
        }

        log.info("ricc handleRootOrgReset end");
        return upgradeResult;
    }
}
