/*
 * Asynchronous job that runs a health check bill. It loads the bill named by checkbillid, builds a
 * ConfigCheckProcessor from its check item rows and runs each check item against each selected
 * config item. Progress goes to the bill's row in T_RICC_CONFIG_CHECKTASK: start data first, a
 * progress text after each config item, and end time, cost and final status at the end. It is also
 * reported through ProgressBack. A suspend flag in the ricc app cache ends the run with status
 * suspend, and an exception ends it with status error and stored error text.
 */
package kd.sys.ricc.business.configitem.check;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

/**
 * 配置项检查的异步任务
 */
public class ConfigCheckTask extends AbstractSerailTask {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(ConfigCheckTask.class);

    /** 健康检查单ID */
    private long checkBillId;

    /** 配置项ID集合 */
    private List<Long> configIds;

    /**
     * Bill number of the check bill, passed to each check item as taskNo.
     */
    private String taskNo;

    /**
     * Number of selected config item rows on the bill; it stays fixed for the run and serves as
     * the total in the progress text.
     */
    private int total;

    /**
     * Rises by one per config item handed to the processor, including one whose check items were
     * cut short by a suspend.
     */
    private int complete;

    private ConfigCheckProcessor checkProcessor;

    /** 进度反馈的callBack */
    private ProgressBack progressBack;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // 初始化
        this.initTaskContext(map);
        long startTime = System.currentTimeMillis();
        // 修改进度
        String progressDesc =
            String.format(ResManager.loadKDString("总共：%1$s项，已检查0项", "ConfigCheckTask_0", "sys-ricc-platform", new Object[0]), total);
        // taskId is inherited from AbstractSerailTask; the bill row stores it together with the
        // current request's trace id.
        initUpdateProgress(startTime, requestContext.getTraceId(), taskId, progressDesc);
        try {
            // 执行检查
            executeCheck(startTime);
        } catch (Exception e) {
            logger.error("健康检查任务日志:", e);
            // The display message is cut to 160 characters, while the tag column gets the full
            // message plus exception detail.
            String errorMessage = subErrorMessage(e);
            String tagErrorMessage = e.getMessage() + CommonUtil.getExceptionDetailInfo(e);
            // On this path ProgressBack.complete is not called; only the bill row records the
            // error, end time and cost.
            long errorEndTime = System.currentTimeMillis();
            String costTime = TimeCostUtil.getUsedTime(startTime, errorEndTime);
            // 修改进度及错误信息
            errorUpdateProgress(errorEndTime, costTime, errorMessage, tagErrorMessage);
        }
    }

    /** 执行配置检查 */
    private void executeCheck(long startTime) {
        // Config items are loaded in batches of ids (size argument 10) rather than all at once.
        List<List<Long>> splitsConfigIds = BatchSplitUtil.splitBatch(configIds, 10);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_configitems");
        // 设置任务完成状态
        String taskStatus = ConfigCheckConstants.TASK_COMPLETE;
        // The label lets the suspend check leave both the batch loop and the item loop in one
        // step.
        Loop:
        for (List<Long> ids : splitsConfigIds) {
            DynamicObject[] configItems = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
            for (DynamicObject configItem : configItems) {
                // 中断检测
                if (isSuspend()) {
                    // 设置任务中断状态
                    taskStatus = ConfigCheckConstants.TASK_SUSPEND;
                    break Loop; // 跳出外层循环
                }
                // Runs the check items on this config item, each writing its own log row; the
                // processor may also stop early on the same suspend flag.
                checkProcessor.check(configItem, taskNo, checkBillId);
                complete++;
                // 修改运行进度
                String progressDesc = String.format(
                    ResManager.loadKDString("总共：%1$s项，已检查%2$s项", "ConfigCheckTask_1", "sys-ricc-platform", new Object[0]), total, complete);
                // One UPDATE per config item keeps the bill's progress text current; with total
                // 25, after the third item it reports 3 of 25 checked.
                updateProgressDesc(progressDesc);
                // 反馈进度
                getProgressBack().feedbackProgress(total, complete);
            }
        }
        // Reached both after a normal finish and after a suspend; taskStatus tells the two apart.
        long endTime = System.currentTimeMillis();
        String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
        // 任务完成或者中断后的统一状态修改
        completeOrSuspendUpdateProgress(endTime, consumeTime, taskStatus);
        // 反馈进度
        getProgressBack().complete();
    }

    /** 初始化 */
    private void initTaskContext(Map<String, Object> map) {
        // The map must hold checkbillid as a Long, or the cast fails before anything is written.
        this.checkBillId = (Long)map.get("checkbillid");
        DynamicObject checkBillObj = BusinessDataServiceHelper.loadSingle(checkBillId, ConfigCheckConstants.CONFIG_CHECKBILL);
        this.checkProcessor = ConfigCheckProcessor.build(checkBillObj);
        DynamicObjectCollection checkConfigs = checkBillObj.getDynamicObjectCollection(ConfigCheckConstants.CHECK_CONFIGS);
        // Ids come from the fbasedataid_id column of the bill's checkconfigs rows, in row order.
        this.configIds = checkConfigs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        this.total = checkConfigs.size();
        this.complete = 0;
        this.taskNo = checkBillObj.getString(ConfigCheckConstants.TASK_BILLNO);
    }

    /** 开始执行任务时，初始化其它纬度的数据 */
    private void initUpdateProgress(long startTime, String traceId, String taskId, String progressDesc) {
        // Sets start time, trace id and task id once at the start, together with the initial "0
        // checked" progress text.
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FSTARTTIME = ?, FTRACEID = ?, FTASKID = ?, FPROGRESSDESC = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(5);
        paraList.add(new SqlParameter(":FSTARTTIME", Types.DATE, new Date(startTime)));
        paraList.add(new SqlParameter(":FTRACEID", Types.VARCHAR, traceId));
        paraList.add(new SqlParameter(":FTASKID", Types.VARCHAR, taskId));
        paraList.add(new SqlParameter(":FPROGRESSDESC", Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, this.checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[5]));
    }

    /** 任务执行过程中，有异常，更新数据 */
    private void errorUpdateProgress(long errorEndTime, String costTime, String displayErrorMessage, String tagErrorMessage) {
        // Writes status error together with end time, cost and both forms of the error text.
        String updateSql =
            "UPDATE T_RICC_CONFIG_CHECKTASK SET FENDTIME = ?, FCOSTTIME = ?, FERRORMESSAGE = ?, FERRORMESSAGE_TAG = ?, FTASKSTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(errorEndTime)));
        paraList.add(new SqlParameter(":FCOSTTIME", Types.NVARCHAR, costTime));
        paraList.add(new SqlParameter(":FERRORMESSAGE", Types.NVARCHAR, displayErrorMessage));
        paraList.add(new SqlParameter(":FERRORMESSAGE_TAG", Types.NVARCHAR, tagErrorMessage));
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.VARCHAR, ConfigCheckConstants.TASK_ERROR));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, this.checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /** 中断或完成后，更新数据 */
    private void completeOrSuspendUpdateProgress(long endTime, String costTime, String taskStatus) {
        // Status here is either complete or suspend, as chosen in executeCheck.
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FENDTIME = ?, FCOSTTIME = ?, FTASKSTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(4);
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(endTime)));
        paraList.add(new SqlParameter(":FCOSTTIME", Types.NVARCHAR, costTime));
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.NVARCHAR, taskStatus));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, this.checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[4]));
    }

    /** 更新健康检查单“进度描述”字段 */
    private void updateProgressDesc(String progressDesc) {
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FPROGRESSDESC = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(2);
        paraList.add(new SqlParameter(":FPROGRESSDESC", Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, this.checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[2]));
    }

    /**
     * 是否设置了中断标识
     * @return boolean true-是，false-否
     */
    private boolean isSuspend() {
        // Uses the same cache key as ConfigCheckProcessor.isSuspend, so one flag stops both this
        // config item loop and the processor's check item loop.
        String suspendKey = "ITEMCHECK_SUSPEND_" + this.checkBillId;
        return AppCache.get("ricc").get(suspendKey, String.class) != null;
    }

    /** 获取进度反馈的CallBack */
    private ProgressBack getProgressBack() {
        // Created on first use from the inherited taskId and reused for all later progress
        // reports.
        if (progressBack == null) {
            progressBack = new ProgressBack(taskId);
        }
        return progressBack;
    }

    /** 自定义异常截取方法 */
    private String subErrorMessage(Exception e) {
        String errorMessage = e.getMessage();
        // A message that StringUtils.isEmpty treats as empty yields an empty display text.
        if (StringUtils.isEmpty(errorMessage)) {
            return "";
        }
        // Limit for the displayed message: a 200-character message keeps its first 160 characters.
        int maxSize = 160;
        if (errorMessage.length() > maxSize) {
            errorMessage = errorMessage.substring(0, maxSize);
        }
        return errorMessage;
    }

}
