package kd.sys.ricc.common.log;

/**
 * 传输包操作日志（ricc_log）：操作开始前写入运行中的日志，操作结束后写入结果
 */
public interface ConfigLog {

    /**
     * 操作开始前写入日志，状态为运行中
     *
     * @param opType 操作类型
     * @param taskId 后台任务id
     * @param packetId 传输包id
     * @param tarDataCenterPk 目标数据中心id，无则为0
     * @param tarLoginUser 目标环境登录用户
     * @param packetLogId 关联的传输包日志id，无则为null
     */
    void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarLoginUser,
            Long packetLogId);

    /**
     * 操作结束后写入结果：结束时间、耗时、成功失败数量、状态和信息
     *
     * @param total 总数
     * @param successCount 成功数
     * @param logRecord 日志信息，无信息时为成功
     */
    void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord);
}
