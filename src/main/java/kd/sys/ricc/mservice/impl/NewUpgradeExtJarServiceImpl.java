/*
 * Upgrade step run after the SQL scripts that deletes every registered extension jar whose number
 * equals JAR_NAME, then resets the class cache of the current account. Any exception during
 * listing, deleting or resetting is caught and turned into a failed UpgradeResult with the
 * exception details.
 */
package kd.sys.ricc.mservice.impl;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.common.util.CommonUtil;

/**
 * @description: 删除ricc热部署jar包并重置当前账套的类缓存
 */
public class NewUpgradeExtJarServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(NewUpgradeExtJarServiceImpl.class);
    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始",
                "NewUpgradeExtJarServiceImpl_0", "sys-ricc-platform"));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            List<Map<String, Object>> list = ExtJarApi.list();
            StringBuilder message = new StringBuilder();
            for (Map<String, Object> oneMap : list) {
                // More than one matching entry is possible, and each match is deleted by its id
                // parsed as a long.
                if (JAR_NAME.equals(oneMap.get("number"))) {
                    message.append(String.format(
                            ResManager.loadKDString("ricc删除热部署jar包，fid=%s", "NewUpgradeExtJarServiceImpl_1", "sys-ricc-platform"),
                            oneMap.get("id")));
                    ExtJarApi.delete(Long.parseLong(oneMap.get("id").toString()));
                }
            }
            // The deleted ids are written only to the logger, not to the upgrade result.
            logger.info(message.toString());
            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // The cache reset runs even when no jar matched, but it is skipped if a deletion
            // throws first.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            logger.error("ricc热部署jar包清除缓存和数据库数据发生异常", e);
            upgradeResult.setSuccess(false);
            String msgTpl = ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常: %s", "NewUpgradeExtJarServiceImpl_2",
                    "sys-ricc-platform");
            upgradeResult.setErrorInfo(String.format(msgTpl, CommonUtil.getExceptionDetailInfo(e)));
        }
        logger.info("ricc删除热部署jar包结束");
        // This end message is set on every path, after success or failure.
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束",
                "NewUpgradeExtJarServiceImpl_3", "sys-ricc-platform"));
        return upgradeResult;
    }
}
