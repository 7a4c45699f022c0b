/*
 * Adds sync-scheme entry data during an upgrade, but only when the entry table already holds a row
 * with the fixed FID. In that case it runs a bundled SQL script against the "sys" route. A script
 * failure marks the result failed and stores the request's trace id in the error info. The
 * localized log gets a start line, a line for the chosen outcome and an end line.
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
 * 升级处理服务类，升级接口集成同步设置分录
 * 
 *
 */
public class UpgradeScAddItemEntryServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc集成同步设置增加分录开始升级", "UpgradeScAddItemEntryServiceImpl_0", "sys-ricc-platform", new Object[0]));
        // 判断分录是否存在
        String sql = "SELECT FID FROM T_RICC_SCHEMECONENTRY WHERE FID = ?";
        // The handler returns rs.next(), so the result is true as soon as one row exists and the
        // row's contents are never read.
        boolean schemeConfigEntryIsExist = DB.query(DBRoute.of("sys"), sql, new Object[] {1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // 存在记录即返回true
                return rs.next();
            }
        });
        if (schemeConfigEntryIsExist) {
            // 数据库执行sql脚本
            boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemecon_addentry_preins.sql",DBRoute.of("sys"));
            if (!success) {
                upgradeResult.setSuccess(false);
                // The trace id is read only on failure, so the error message can point to the
                // monitor log entries for this request.
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: [%s],请查询monitor日志分析详情", "UpgradeScAddItemEntryServiceImpl_1", "sys-ricc-platform", new Object[0]), traceId));
            } else {
                msg.append('\n').append(ResManager.loadKDString("数据升级成功", "UpgradeScAddItemEntryServiceImpl_2", "sys-ricc-platform", new Object[0]));
            }
        } else {
            msg.append('\n').append(ResManager.loadKDString("同步方案分录数据为空，不需要升级处理", "UpgradeScAddItemEntryServiceImpl_3", "sys-ricc-platform", new Object[0]));
        }
        // The end line is added on every path, including failure, so the log always has a start
        // and an end line around the outcome.
        msg.append('\n').append(ResManager.loadKDString("ricc集成同步设置增加分录升级结束", "UpgradeScAddItemEntryServiceImpl_4", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
