/*
 * Upgrade step run before the SQL scripts that imports preset third-party application data for
 * openapi. If the openapi_3rdapps record with a fixed id already exists, it stops with a log note;
 * otherwise it runs a bundled SQL script against the sys route.
 */
package kd.sys.ricc.mservice.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 增加openapi第三方应用表数据升级类
 *
 */
public class InsertTransferApiImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        StringBuilder msg = new StringBuilder();

        boolean exists = QueryServiceHelper.exists("openapi_3rdapps", "1221565576556577792");
        if (exists) {
            msg.append(ResManager.loadKDString("数据已存在,无需升级。", "InsertTransferApiImpl_0", "sys-ricc-platform"));
            upgradeResult.setLog(msg.toString());
            return upgradeResult;
        }
        boolean success =
            SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/openapi/kd_1.5.17_transfer_api_preins.sql",
                DBRoute.of("sys"));
        // A failed import sets success to false but records the reason only in the log text, not
        // in the error info.
        if (!success) {
            upgradeResult.setSuccess(false);
            msg.append(
                ResManager.loadKDString("第三方应用数据导入失败！", "InsertTransferApiImpl_1", "sys-ricc-platform"));
        } else {
            msg.append(ResManager.loadKDString("导入成功！", "InsertTransferApiImpl_2", "sys-ricc-platform"));
        }
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

}
