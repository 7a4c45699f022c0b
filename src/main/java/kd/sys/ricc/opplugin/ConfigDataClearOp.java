/*
 * Resets the module's configuration and transfer data for an administrator running the "cleardata"
 * operation. The hook checks the operation key and admin rights, then calls delete. delete first
 * removes the parameter settings and stops early if none exist. Otherwise, in one new transaction,
 * it removes preset role assignments and roles, destination accounts, packets, tasks, logs,
 * init-check records, scheme data, non-preset pack schemes and compare reports and plans, then
 * disables the third-party app numbered "ricc". Any failure rolls everything back and reaches the
 * hook as RiccBizException, which cancels the operation with the detail. The integration link
 * association is removed last, outside the transaction.
 */
package kd.sys.ricc.opplugin;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class ConfigDataClearOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(ConfigDataClearOp.class);
    private static final String CLEARDATA = "cleardata";
    private static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        if (StringUtils.equals(CLEARDATA, opKey)) {
            // Non-admins are cancelled before anything is deleted.
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                //当前用户不是管理员，不能使用管理员功能。
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "ConfigDataClearOp_0",
                        "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
                return;
            }
            try {
                // Failures inside delete's transaction arrive here already wrapped as
                // RiccBizException, so this one catch turns them into the cancel message.
                delete();
            } catch (RiccBizException e) {
                logger.error("ricc_clearconfigdata_error: " + CommonUtil.getExceptionDetailInfo(e));
                //数据清理出现异常，请联系系统管理员进行处理：
                String message = ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：", "ConfigDataClearOp_1",
                        "sys-ricc-platform", new Object[0]);
                args.setCancelMessage(message + CommonUtil.getExceptionDetailInfo(e));
                args.setCancel(true);
            }
        }
    }

    private void delete() {
        // Every delete and the third-party app update below share this transaction. An exception
        // marks it for rollback, so either all of them persist or none do.
        TXHandle handler = TX.requiresNew();
        try {
            int deleteResult = DeleteServiceHelper.delete("ricc_initconfig", null);
            // If no parameter setting rows are deleted, delete returns here. finally still closes
            // the transaction, but none of the later steps run, including the link removal after
            // the try. A second run after a successful clear therefore changes nothing.
            if (deleteResult == 0) {
                logger.info(String.format(
                        "参数设置已经删除或者删除失败%d",
                        deleteResult));
                return;
            } else {
                logger.info(String.format(
                        "1.ricc_cleardata_参数配置的配置数据以及授权数据_成功删除%d",
                        deleteResult));
                // The cache is cleared only when rows were actually deleted.
                SysParaUtil.cleanControlConfigCache();
            }
            // The same two role ids feed both filters. They match the bizrole column of the user
            // assignments and the id column of the roles, and the assignments are deleted before
            // the roles they refer to.
            Long[] preinsBizRoles = {1407809474541912064L, 1407814994422136832L};
            QFilter[] roleFilter = {new QFilter("bizrole", "in", preinsBizRoles)};
            QFilter[] idFilter = {new QFilter("id", "in", preinsBizRoles)};
            logger.info(String.format(
                    "1.2ricc_cleardata_预置业务角色用户分配成功删除%d",
                    DeleteServiceHelper
                            .delete("perm_userbizrole", roleFilter)));
            logger.info(String.format(
                    "1.3ricc_cleardata_预置业务角色成功删除%d",
                    DeleteServiceHelper
                            .delete("perm_bizrole", idFilter)));

            //清空通用角色
            logger.info(String.format(
                    "1.4ricc_cleardata_预置通用角色成功删除%d",
                    DeleteServiceHelper
                            .delete("perm_role", new QFilter("number", "=", "RICC_COMMON_ROLE_S").toArray())));
            // The permission cache is cleared after all three role deletes, so it no longer holds
            // the removed roles and assignments.
            PermissionServiceHelper.clearAllCache();
            logger.info(String.format(
                    "2.ricc_cleardata_目标数据中心管理_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_destaccount", null)));

            logger.info(String.format(
                    "3.ricc_cleardata_传输包管理_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_datapacket", null)));
            logger.info(String.format(
                    "4.ricc_cleardata_在线传输任务_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_transfertask", null)));
            logger.info(String.format(
                    "5.ricc_cleardata_日志管理_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_log", null)));
            logger.info(String.format(
                    "6.ricc_cleardata_初始化记录表清空成功%d",
                    DeleteServiceHelper
                            .delete("ricc_initcheck", null)));

            logger.info(String.format(
                    "7.ricc_clearbddata_同步方案配置_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_schemeconfig", null)));
            logger.info(String.format(
                    "8.ricc_clearbddata_日志管理_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_basedata_log", null)));
            // The same helper clears the "ricc_schemeentry" collection for two entity types, base
            // data items here and config items in the next step.
            logger.info(String.format(
                    "9.ricc_clearbddata_基础数据项方案_成功删除%d",
                    deleteBdItemSchemeEntry(RICC_BASEDATA_ITEM, "ricc_schemeentry")));
            logger.info(String.format(
                    "10.ricc_clearbddata_基础配置项方案_成功删除%d",
                    deleteBdItemSchemeEntry("ricc_configitems", "ricc_schemeentry")));
            logger.info(String.format(
                    "11.ricc_clearbddata_基础数据同步日志_成功删除%d",
                    DeleteServiceHelper.delete("ricc_bdsync_log", null)));
            // Only schemes with ispreset false are deleted, so preset batch pack schemes survive
            // the clear.
            QFilter batchPackSchemeDel = new QFilter("ispreset", "=", false);
            logger.info(String.format(
                    "12.ricc_packscheme_非预置批量打包方案_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_packscheme", batchPackSchemeDel.toArray())));
            logger.info(String.format(
                    "13.ricc_clear_batchdatacompare_rpt_数据对比报告_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_datacompare_rpt", null)));
            logger.info(String.format(
                    "14.ricc_clear_batchdatacompare_plan_数据对比方案_成功删除%d",
                    DeleteServiceHelper
                            .delete("ricc_datacompare_plan", null)));
            // Only enable, syspwd, modifier and modifytime are loaded. If no app with number
            // "ricc" exists, this step is skipped.
            QFilter filter = new QFilter("number", "=", "ricc");
            DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle("third_app",
                    "enable,syspwd,modifier,modifytime", filter.toArray());
            if (thirdApp != null) {
                thirdApp.set("enable", "0");
                thirdApp.set("modifier_id", RequestContext.get().getCurrUserId());
                thirdApp.set("modifytime", new Timestamp(System.currentTimeMillis()));
                OperationResult result = OperationServiceHelper.executeOperate("save", "third_app",
                        new DynamicObject[]{thirdApp}, OperateOption.create());
                // A failed save throws here. The catch below wraps it again and rolls back every
                // delete made earlier in the transaction.
                if (!result.isSuccess()) {
                    throw new RiccBizException(
                            //ricc第三方应用禁用失败：%1$s%2$s
                            String.format(ResManager.loadKDString("ricc第三方应用禁用失败：%1$s%2$s", "ConfigDataClearOp_2",
                                    "sys-ricc-platform", new Object[0]), result.getAllErrorOrValidateInfo(), result.getValidateResult()));
                }
            }
        } catch (Exception e) {
            // Rollback is marked before rethrowing, so close in finally discards all the work.
            // Wrapping in RiccBizException lets the hook's catch handle every failure.
            handler.markRollback();
            throw new RiccBizException(e.getMessage(), e);
        } finally {
            handler.close();
        }
        // This is reached only when parameter settings existed and the whole transaction completed
        // without an exception.
        boolean success = SysParaUtil.iscLinkDelete();
        logger.info("4.ricc_clearbddata_集成连接与数据源_去掉关联%s", success + "");
    }

    /**
     * Generalised form of the item clear: it loads all records of itemType, empties each record's
     * entryEntity collection and saves them. It returns the count of saved records, not of removed
     * entries.
     */
    private int deleteBdItemSchemeEntry(String itemType, String entryEntity) {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(itemType,
                null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType(itemType));
        for (DynamicObject bdItem : bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection(entryEntity);
            schemeEntry.clear();
        }
        return SaveServiceHelper.save(bdItems).length;
    }
}
