/*
 * An upgrade step that lists the deployed extension jars through ExtJarApi and deletes each entry
 * whose number equals JAR_NAME. It then resets ClassManager for the account taken from the current
 * RequestContext. Any exception in those steps marks the UpgradeResult as failed, with the
 * exception detail as its error info. In both outcomes the method finishes by setting a closing
 * log message.
 */
package kd.sys.ricc.api.service;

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
 * Removes the hot-deployed ricc jar and clears the class cache during upgrade.
 */
public class UpgradeExtJarServiceImpl implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(UpgradeExtJarServiceImpl.class);

    /**
     * Number of the hot-deployed jar to remove.
     */
    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    /**
     * The parameters are not used; the same jar name is handled on every call.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        // This log text is replaced by the setLog call at the end of the method, so the returned
        // log holds only that final message.
        upgradeResult.setLog(ResManager.loadKDString("ricc\u70ed\u90e8\u7f72jar\u5305\u6e05\u9664\u7f13\u5b58\u548c\u6570\u636e\u5e93\u6570\u636e\u5f00\u59cb","UpgradeExtJarServiceImpl_0", "sys-ricc-platform", new Object[0]));
        logger.info("ricc\u70ed\u90e8\u7f72jar\u5305\u6e05\u9664\u7f13\u5b58\u548c\u6570\u636e\u5e93\u6570\u636e\u5f00\u59cb");
        try {
            // all deployed ext jars
            List<Map<String, Object>> list = ExtJarApi.list();
            // delete the existing jar
            long delId = 0L;
            // Every entry with a matching number is deleted, not just the first. delId keeps the
            // last deleted id, and stays 0 when nothing matched.
            for (Map<String, Object> oneMap : list) {
                if (JAR_NAME.equals(oneMap.get("number"))) {
                    // The id is converted through toString and then parsed. A non-numeric value
                    // throws NumberFormatException, which the catch below turns into a failed
                    // result.
                    delId = Long.parseLong(oneMap.get("id").toString());
                    ExtJarApi.delete(delId);
                }
            }
            // The logged id is 0 when no jar with that number was found.
            logger.info(ResManager.loadKDString("ricc\u6dfb\u52a0\u70ed\u90e8\u7f72jar\u5305\u5220\u9664\u539f\u5148jar\u5305\uff0cfid=","UpgradeExtJarServiceImpl_3", "sys-ricc-platform", new Object[0]) + delId);
            // clear the jar class cache
            logger.info("ricc\u6dfb\u52a0\u70ed\u90e8\u7f72jar\u5305\u6e05\u7a7a\u7f13\u5b58\uff0c\u8d26\u5957id:"+RequestContext.get().getAccountId());
            // The class cache is reset even when nothing was deleted, as long as the earlier steps
            // did not throw.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            // Only exceptions thrown inside the try reach this point; the result still gets its
            // closing log below.
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("ricc\u70ed\u90e8\u7f72jar\u5305\u6e05\u9664\u7f13\u5b58\u548c\u6570\u636e\u5e93\u6570\u636e\u53d1\u751f\u5f02\u5e38: %s","UpgradeExtJarServiceImpl_1", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
            logger.error("ricc\u70ed\u90e8\u7f72jar\u5305\u6e05\u9664\u7f13\u5b58\u548c\u6570\u636e\u5e93\u6570\u636e\u53d1\u751f\u5f02\u5e38", e);
        }
        logger.info("ricc\u6dfb\u52a0\u70ed\u90e8\u7f72jar\u5305\u7ed3\u675f");
        upgradeResult.setLog(ResManager.loadKDString("ricc\u70ed\u90e8\u7f72jar\u5305\u6e05\u9664\u7f13\u5b58\u548c\u6570\u636e\u5e93\u6570\u636e\u7ed3\u675f","UpgradeExtJarServiceImpl_2", "sys-ricc-platform", new Object[0]));
        return upgradeResult;
    }
}
