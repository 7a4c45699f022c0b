/*
 * Lets an administrator wipe base-data sync configuration through the "cleardata" operation. The
 * operation hook checks the key and the current user's admin rights, then calls delete. delete
 * empties the sync scheme configs, base-data logs and sync logs, and strips the scheme entries of
 * every base data item, all inside one new transaction. A failure inside that transaction is
 * rolled back and rethrown as RiccBizException, which the hook turns into a cancel message. After
 * the transaction, the integration link association is removed.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

@Deprecated
public class BdConfigClearOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(BdConfigClearOp.class);
    private static final String CLEARDATA = "cleardata";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        if (StringUtils.equals(CLEARDATA, opKey)) {
            // A non-admin user gets a cancel and an early return, so delete never runs and nothing
            // is removed.
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                //当前用户不是管理员，不能使用管理员功能。
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "BdConfigClearOp_0",
                        "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            try {
                delete();
            } catch (RiccBizException e) {
                logger.error("ricc_clearbddata_error: " + CommonUtil.getExceptionDetailInfo(e));
                //数据清理出现异常，请联系系统管理员进行处理：
                String message = ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：", "BdConfigClearOp_1",
                        "sys-ricc-platform", new Object[0]);
                args.setCancelMessage(message + CommonUtil.getExceptionDetailInfo(e));
                args.setCancel(true);
            }
        }
    }

    private void delete() {
        // All four steps share this new transaction. Any exception marks it for rollback, so a
        // failure at step 3 also undoes steps 1 and 2. close in finally ends the transaction on
        // every path.
        TXHandle handler = TX.requiresNew();
        try {
            // A null filter makes the delete remove every row of the entity. The returned row
            // count fills the %d in the log line.
            logger.info(String.format(
                    "1.ricc_clearbddata_同步方案配置_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_schemeconfig", null)));
            logger.info(String.format(
                    "2.ricc_clearbddata_日志管理_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_basedata_log", null)));
            logger.info(String.format(
                    "3.ricc_clearbddata_基础数据项方案_成功删除%d",
                    deleteBdItemSchemeEntry()));
            logger.info(String.format(
                    "4.ricc_clearbddata_基础数据同步日志_成功删除%d",
                    DeleteServiceHelper.delete("ricc_bdsync_log", null)));
        } catch (Exception e) {
            handler.markRollback();
            throw new RiccBizException(e.getMessage(), e);
        } finally {
            handler.close();
        }
        // This runs only after the transaction closed without an exception, because the catch
        // rethrows. Its result is only logged and is never checked.
        boolean success = SysParaUtil.iscLinkDelete();
        logger.info("4.ricc_clearbddata_集成连接与数据源_去掉关联%s", success + "");
    }

    /**
     * Loads every base data item by primary key, empties each item's scheme entry collection and
     * saves all items back. It returns the number of saved items, not the number of removed
     * entries. For example, 3 items holding 5 entries each return 3.
     */
    private int deleteBdItemSchemeEntry() {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys("ricc_basedata_item",
                null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType("ricc_basedata_item"));
        for (DynamicObject bdItem : bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection("ricc_schemeentry");
            schemeEntry.clear();
        }
        return SaveServiceHelper.save(bdItems).length;
    }
}
