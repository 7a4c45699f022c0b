/*
 * Records one ricc_log row for each transfer-packet operation. preWriteLog or preWriteBatchPackLog
 * must run first: it creates or reuses the row, keeps it in the log field and saves it. While the
 * operation runs, the buildEntrySyncLog methods collect sub-packet rows and developer details in
 * memory without touching the database. afterWriteLog or afterWriteEntryLog then attaches those
 * rows, works out the final state from the counts and saves again. Both after methods return
 * quietly when no row was started.
 */
package kd.sys.ricc.common.log.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

/**
 * 传输包操作日志：开始时写入运行中的日志行，结束时按成功数量写入状态（全部成功、全部失败、部分成功）和信息
 */
public class ConfigLogImpl implements ConfigLog {

    private static final String RICC_LOG = "ricc_log";

    /**
     * 日志状态：全部成功、全部失败、部分成功、运行中
     */
    private static final String STATE_SUCCESS = "1";

    private static final String STATE_FAILED = "2";

    private static final String STATE_PART = "3";

    private static final String STATE_RUNNING = "4";

    /**
     * 信息字段的长度
     */
    private static final int MESSAGE_LENGTH = 255;

    /**
     * 同步日志分录
     */
    private static final String SYN_LOG_ENTRY = "synlogentry";

    /**
     * The row being written. It stays null until preWriteLog runs, and getLogId and both after
     * methods test for that.
     */
    private DynamicObject log;

    /**
     * 子传输包的同步日志，写日志时作为分录行
     */
    private final List<DynamicObject> entryLogs = new ArrayList<>();

    /**
     * 子传输包同步异常的详细信息，写日志时追加到开发人员信息
     */
    private final StringBuilder entryDevMessage = new StringBuilder();

    @Override
    public void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarLoginUser,
            Object packetLogId) {
        // With an existing log id, only the packet and the target are updated. The operation type,
        // task, user, time and state already on that row are kept.
        if (packetLogId != null) {
            // 沿用已创建的日志（如添加传输为每个目标数据中心预先创建的日志）
            log = BusinessDataServiceHelper.loadSingle(packetLogId, RICC_LOG);
            log.set("packet", packetId);
            setTarget(tarDataCenterPk, tarLoginUser);
            SaveServiceHelper.save(new DynamicObject[] {log});
            return;
        }
        log = BusinessDataServiceHelper.newDynamicObject(RICC_LOG);
        log.set("id", DB.genLongId(RICC_LOG));
        log.set("billno", CodeRuleServiceHelper.getNumber(RICC_LOG, log, null));
        log.set("optype", opType);
        log.set("taskid", taskId);
        log.set("packet", packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", new Date());
        // A new row starts as running; afterWriteLog later replaces this with success, failure or
        // partial.
        log.set("state", STATE_RUNNING);
        log.set("traceid", RequestContext.get().getTraceId());
        setTarget(tarDataCenterPk, tarLoginUser);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 记录传输的目标数据中心及其登录用户
     */
    private void setTarget(long tarDataCenterPk, String tarLoginUser) {
        // A zero key means there is no target data center, as in preWriteBatchPackLog, which
        // passes 0. In that case the destination fields are left as they are.
        if (tarDataCenterPk != 0L) {
            log.set("destdatacenter", tarDataCenterPk);
            log.set("destuser", tarLoginUser);
        }
    }

    @Override
    public void preWriteBatchPackLog(String opType, String taskId, Long packetId, Object packSchemeId) {
        // Reuses the normal start path with no target and no existing log, then saves a second
        // time to store the packing scheme.
        preWriteLog(opType, taskId, packetId, 0L, "", null);
        log.set("batchpackscheme", packSchemeId);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Override
    public Object getLogId() {
        return log == null ? null : log.getPkValue();
    }

    @Override
    public void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord) {
        if (log == null) {
            return;
        }
        if (!entryLogs.isEmpty()) {
            // 记录过的子传输包同步日志作为分录行，按子传输包行号排列
            DynamicObjectCollection rows = log.getDynamicObjectCollection(SYN_LOG_ENTRY);
            // The collection is cleared first, so rows already on a reused log are replaced rather
            // than added to.
            rows.clear();
            // Rows are sorted by seq, so the saved entries follow the sub-packet row numbers
            // whatever order they were recorded in.
            entryLogs.sort(Comparator.comparingInt(row -> row.getInt("seq")));
            rows.addAll(entryLogs);
            // Emptying the list stops a later call from adding the same rows a second time.
            entryLogs.clear();
        }
        long endTime = System.currentTimeMillis();
        log.set("opendtime", endTime);
        // The duration runs from the optime stored at start to the end time just taken.
        log.set("usetime", TimeCostUtil.getUsedTime(log.getDate("optime").getTime(), endTime));
        log.set("successcount", successCount);
        log.set("failedcount", total - successCount);
        String message = logRecord == null ? "" : logRecord.getMessageStr();
        // 按成功数量判断状态（成功时也可能带有信息，如“传输成功。”）；没有可处理的数量时，有信息即为失败
        boolean allSuccess = total > 0 ? successCount >= total : message.isEmpty();
        log.set("state", allSuccess ? STATE_SUCCESS : successCount == 0 ? STATE_FAILED : STATE_PART);
        // Text over 255 characters is cut to its first 200 plus "...", so 300 characters become
        // 203. The full text still goes to the _tag field.
        log.set("message", message.length() > MESSAGE_LENGTH ? message.substring(0, 200) + "..." : message);
        log.set("message_tag", message);
        String devMessage = logRecord == null ? "" : logRecord.getDevMessageStr();
        log.set("devmessage", devMessage.length() > MESSAGE_LENGTH ? devMessage.substring(0, 200) + "..." : devMessage);
        log.set("devmessage_tag", devMessage);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 操作结束后写入结果和子传输包的同步日志分录
     *
     * @param total 子传输包总数
     * @param successCount 成功数
     * @param logRecord 日志信息
     */
    public void afterWriteEntryLog(int total, int successCount, LogRecorder logRecord) {
        if (log == null) {
            return;
        }
        // Existing entry rows are dropped even when no sub-packet rows were recorded, and the
        // saved log then has no entries.
        log.getDynamicObjectCollection(SYN_LOG_ENTRY).clear();
        // The collected per-packet details are added to the developer message with an empty user
        // message. The buffer is then reset, so a reused instance starts fresh.
        logRecord.append("", entryDevMessage.toString());
        entryDevMessage.setLength(0);
        afterWriteLog(total, successCount, logRecord);
    }

    /**
     * 记录一个子传输包的同步日志
     *
     * @param status 同步状态
     * @param msg 信息
     * @param seq 子传输包行号
     * @param successCount 成功数
     * @param failedCount 失败数
     */
    public void buildEntrySyncLogWithMsg(String status, String msg, int seq, int successCount, int failedCount) {
        // Needs a started log, because the row type comes from the log's entry collection. The row
        // stays in memory until an after method copies it into the log.
        DynamicObject row = new DynamicObject(log.getDynamicObjectCollection(SYN_LOG_ENTRY).getDynamicObjectType());
        row.set("seq", seq);
        row.set("entrysynstatus", status);
        row.set("synlog_tag", msg);
        row.set("entrysuccesscount", successCount);
        row.set("entryfailedcount", failedCount);
        entryLogs.add(row);
    }

    /**
     * 记录一个子传输包同步异常的日志，异常详细信息记入开发人员信息
     *
     * @param status 同步状态
     * @param msg 信息
     * @param e 异常
     * @param seq 子传输包行号
     * @param successCount 成功数
     * @param failedCount 失败数
     */
    public void buildEntrySyncLogWithException(String status, String msg, Exception e, int seq, int successCount,
            int failedCount) {
        // The exception is turned into its message plus stack trace before it is stored.
        buildEntrySyncLogWithException(status, msg, CommonUtil.getExceptionDetailInfo(e), seq, successCount, failedCount);
    }

    /**
     * 记录一个子传输包同步失败的日志，详细信息记入开发人员信息
     *
     * @param status 同步状态
     * @param msg 信息
     * @param devMsg 详细信息
     * @param seq 子传输包行号
     * @param successCount 成功数
     * @param failedCount 失败数
     */
    public void buildEntrySyncLogWithException(String status, String msg, String devMsg, int seq, int successCount,
            int failedCount) {
        buildEntrySyncLogWithMsg(status, msg, seq, successCount, failedCount);
        // Empty details add no line. Otherwise each detail is prefixed with its row number, so seq
        // 3 gives a line starting "3: ".
        if (StringUtils.isNotEmpty(devMsg)) {
            entryDevMessage.append(seq).append(": ").append(devMsg).append(System.lineSeparator());
        }
    }
}
