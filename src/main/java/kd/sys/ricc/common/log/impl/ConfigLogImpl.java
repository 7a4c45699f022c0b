package kd.sys.ricc.common.log.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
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

    private DynamicObject log;

    @Override
    public void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarLoginUser,
            Long packetLogId) {
        log = BusinessDataServiceHelper.newDynamicObject(RICC_LOG);
        log.set("id", DB.genLongId(RICC_LOG));
        log.set("billno", CodeRuleServiceHelper.getNumber(RICC_LOG, log, null));
        log.set("optype", opType);
        log.set("taskid", taskId);
        log.set("packet", packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", new Date());
        log.set("state", STATE_RUNNING);
        log.set("traceid", RequestContext.get().getTraceId());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Override
    public void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord) {
        if (log == null) {
            return;
        }
        long endTime = System.currentTimeMillis();
        log.set("opendtime", endTime);
        log.set("usetime", TimeCostUtil.getUsedTime(log.getDate("optime").getTime(), endTime));
        log.set("successcount", successCount);
        log.set("failedcount", total - successCount);
        String message = logRecord == null ? "" : logRecord.getMessageStr();
        boolean allSuccess = successCount >= total && message.isEmpty();
        log.set("state", allSuccess ? STATE_SUCCESS : successCount == 0 ? STATE_FAILED : STATE_PART);
        log.set("message", message.length() > MESSAGE_LENGTH ? message.substring(0, 200) + "..." : message);
        log.set("message_tag", message);
        String devMessage = logRecord == null ? "" : logRecord.getDevMessageStr();
        log.set("devmessage", devMessage.length() > MESSAGE_LENGTH ? devMessage.substring(0, 200) + "..." : devMessage);
        log.set("devmessage_tag", devMessage);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
