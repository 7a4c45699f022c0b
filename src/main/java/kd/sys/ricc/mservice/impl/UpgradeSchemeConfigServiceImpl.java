/*
 * Migrates existing sync-scheme configuration data at upgrade time. If no row with the fixed FID
 * exists in T_RICC_SCHEMECONFIG, it returns right away with a success result. Otherwise it runs a
 * bundled SQL script, reads that row's deploy and import flags, and then sets the init status from
 * them. When both flags are true, the same execute call also marks entry task status as '3'.
 * Script and update failures each mark the result failed with the trace id, but neither one stops
 * the method.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 升级处理服务类，升级同步方案历史数据
 * 
 *
 */
public class UpgradeSchemeConfigServiceImpl implements IUpgradeService {
    /**
     * Description: upgrade log
     */
    private static final Log logger = LogFactory.getLog(UpgradeSchemeConfigServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc同步方案配置历史数据升级开始", "UpgradeSchemeConfigServiceImpl_0", "sys-ricc-platform", new Object[0]));
        // 判断是否存在方案配置的数据
        String sql = "SELECT FID FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        boolean schemeConfigFidIsExist = DB.query(DBRoute.of("sys"), sql, new Object[] {1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // 存在记录即返回true
                return rs.next();
            }
        });
        // The early return keeps success true and logs only the start line and the "no data" line,
        // with no end line.
        if (!schemeConfigFidIsExist) {
            msg.append('\n').append(ResManager.loadKDString("同步方案配置数据为空，不需要升级处理", "UpgradeSchemeConfigServiceImpl_1", "sys-ricc-platform", new Object[0]));
            upgradeResult.setLog(msg.toString());
            return upgradeResult;
        }
        // The trace id is captured once here so both failure messages below, for the script and
        // for the update, report the same id.
        String traceId = RequestContext.get().getTraceId();
        // 数据库执行sql脚本
        boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_preins.sql",DBRoute.of("sys"));
        // A failed script only sets the failure flag and error info. The flag read and status
        // update below still run, and an update failure later replaces this error info.
        if (!success) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: [%s],请查询monitor日志分析详情", "UpgradeSchemeConfigServiceImpl_2", "sys-ricc-platform", new Object[0]), traceId));
        }
        // 查询已经存在的方案数据
        String existSql = "SELECT fisdeployok, fisimported FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        // The handler reads only the first row and returns [fisdeployok, fisimported] in that
        // order, or null when no row matches.
        List<Boolean> scheme = DB.query(DBRoute.of("sys"), existSql, new Object[] {1384008697021203456L}, new ResultSetHandler<List<Boolean>>() {
            @Override
            public List<Boolean> handle(ResultSet rs) throws Exception {
                // 读取部署状态和导入状态
                List<Boolean> list = null;
                if (rs.next()) {
                    list = new ArrayList<>();
                    list.add(rs.getBoolean("fisdeployok"));
                    list.add(rs.getBoolean("fisimported"));
                }
                return list;
            }
        });
        // 根据部署和导入状态调整初始化状态
        boolean isDeployOk = scheme.get(0);
        boolean isImported = scheme.get(1);
        String targetInitStatus;
        // The statement has no WHERE clause, so the status is applied to every row of
        // T_RICC_SCHEMECONFIG, not only the checked FID.
        String updateInitStatusSql = "UPDATE T_RICC_SCHEMECONFIG SET FINITSTATUS = ?;";
        if (isDeployOk && isImported) {
            // 已部署和已导入，说明初始化阶段已经完成
            targetInitStatus = String.valueOf(3);
            // 更改子任务状态为全部成功
            String updateSubTaskStatusSql = "UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = '3';";
            // For deployed and imported, the SQL becomes the two UPDATE statements joined in one
            // string. Only the first has a placeholder, which gets "3", while the entry status is
            // a literal.
            updateInitStatusSql = updateInitStatusSql.concat(updateSubTaskStatusSql);
            msg.append('\n').append(ResManager.loadKDString("同步方案配置更新：设置为初始化完成，开始保存", "UpgradeSchemeConfigServiceImpl_3", "sys-ricc-platform", new Object[0]));
        } else {
            // 一律设置为初始化未开始
            targetInitStatus = String.valueOf(1);
            msg.append('\n').append(ResManager.loadKDString("同步方案配置更新：设置为初始化未开始，开始保存", "UpgradeSchemeConfigServiceImpl_4", "sys-ricc-platform", new Object[0]));
        }

        try {
            // Any exception from the update is caught, so the method still returns a result and
            // appends the end line.
            DB.execute(DBRoute.of("sys"), updateInitStatusSql, new Object[] {targetInitStatus});
        }
        catch (Exception e) {
            // The server log gets a fixed-text message with the exception attached, while the
            // result gets a localized message with the detail from CommonUtil.
            logger.error(String.format("升级同步方案配置数据保存时失败,tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()), e);
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据保存时失败, tracdid: [%1$s],异常信息：[%2$s]",
                "UpgradeSchemeConfigServiceImpl_5", "sys-ricc-platform", new Object[0]), traceId,
                CommonUtil.getExceptionDetailInfo(e)));
        }
        msg.append('\n').append(ResManager.loadKDString("ricc同步方案配置历史数据升级结束", "UpgradeSchemeConfigServiceImpl_6", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

}
