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
     * @param packetLogId 已创建的日志id（沿用该日志），无则为null
     */
    void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarLoginUser,
            Object packetLogId);

    /**
     * 操作结束后写入结果：结束时间、耗时、成功失败数量、状态和信息
     *
     * @param total 总数
     * @param successCount 成功数
     * @param logRecord 日志信息，无信息时为成功
     */
    void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord);

    /**
     * 批量打包开始前写入日志，状态为运行中，记录打包的传输包和打包方案
     *
     * @param opType 操作类型
     * @param taskId 后台任务id
     * @param packetId 传输包id
     * @param packSchemeId 打包方案id，未保存的方案为0
     */
    void preWriteBatchPackLog(String opType, String taskId, Long packetId, Object packSchemeId);

    /**
     * @return java.lang.Object 写入的日志id，未写入时为null
     */
    Object getLogId();
}
