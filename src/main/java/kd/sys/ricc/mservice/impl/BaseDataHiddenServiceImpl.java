/*
 * Upgrade step run after the SQL scripts. It checks whether one fixed scheme-config entry row
 * exists in the sys database and only then executes a bundled SQL script, recording the outcome in
 * the UpgradeResult log or error info.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 集成同步设置删除数据项分录隐藏升级类
 */
public class BaseDataHiddenServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(
            ResManager.loadKDString("ricc集成同步设置删除数据项分录开始升级", "BaseDataHiddenServiceImpl_0", "sys-ricc-platform"));
        // 集成同步方案数据为空不执行删除升级
        String sql = "SELECT FID FROM T_RICC_SCHEMECONENTRY WHERE FID = ?";
        // The handler returns rs.next(), so the flag is true when the query finds at least one row
        // with that id.
        boolean schemeConfigEntryIsExist =
            DB.query(DBRoute.of("sys"), sql, new Object[] {1384008697021203456L}, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    return rs.next();
                }
            });
        if (schemeConfigEntryIsExist) {
            boolean success = SqlImportUtil.excuteSqlFileByFilePath(
                "/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_delete_basedta_preins.sql", DBRoute.of("sys"));
            // A failed script marks the whole upgrade unsuccessful and puts the request trace id
            // into the error text so the monitor log can be searched; the success message is then
            // not appended.
            if (!success) {
                upgradeResult.setSuccess(false);
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(
                    ResManager.loadKDString("升级同步方案配置数据,删除分录基础数据行失败，tracdid: [%s],请查询monitor日志分析详情",
                        "BaseDataHiddenServiceImpl_1", "sys-ricc-platform"),
                    traceId));
            } else {
                msg.append(ResManager.loadKDString("数据升级成功", "BaseDataHiddenServiceImpl_2", "sys-ricc-platform"));
            }
        } else {
            msg.append(ResManager.loadKDString("同步方案分录数据为空，不需要升级处理", "BaseDataHiddenServiceImpl_3",
                "sys-ricc-platform"));
        }
        // The closing message is appended in every branch, so the log starts with the start text
        // and ends with the end text.
        msg.append(ResManager.loadKDString("ricc集成同步设置删除分录升级结束", "BaseDataHiddenServiceImpl_4", "sys-ricc-platform"));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
