package kd.sys.ricc.common.log;

import com.alibaba.fastjson.JSONObject;

import kd.sys.ricc.common.util.CommonUtil;

/**
 * 日志信息记录器：记录给用户看的信息和给开发人员看的详细信息（异常堆栈等）
 * toString()输出JSON，可通过SerializationUtils.fromJsonString(json, LogRecorder.class)还原
 */
public class LogRecorder extends AbstractLogRecord {

    /**
     * These keys must match the setter names setMessageStr, setDevMessageStr and setEntryLogs for
     * the JSON restore to work.
     */
    private static final String MESSAGE_STR = "messageStr";

    private static final String DEV_MESSAGE_STR = "devMessageStr";

    private static final String ENTRY_LOGS = "entryLogs";

    /**
     * 用户信息，可能被多个线程同时追加
     */
    private final StringBuffer message = new StringBuffer();

    /**
     * 开发人员信息
     */
    private final StringBuffer devMessage = new StringBuffer();

    /**
     * 分录日志（序列化后的同步日志分录）
     */
    private String entryLogs;

    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 追加用户信息
     *
     * @param msg 信息
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder append(String msg) {
        if (msg != null) {
            message.append(msg);
        }
        return this;
    }

    /**
     * 追加用户信息
     *
     * @param msg 信息，如StringBuffer、StringBuilder、字符
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder append(Object msg) {
        // A String argument picks the String overload. In both overloads, null adds nothing.
        if (msg != null) {
            message.append(msg);
        }
        return this;
    }

    /**
     * 追加用户信息，并把信息和异常详细信息追加到开发人员信息
     *
     * @param msg 信息
     * @param e 异常
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder append(String msg, Throwable e) {
        // The message goes to both buffers, and devMessage gets a line separator before the
        // exception detail. Each append is atomic alone, but other threads can interleave between
        // these steps.
        append(msg);
        if (msg != null) {
            devMessage.append(msg).append(System.lineSeparator());
        }
        devMessage.append(CommonUtil.getExceptionDetailInfo(e));
        return this;
    }

    /**
     * 追加用户信息和开发人员信息
     *
     * @param msg 信息
     * @param devMsg 开发人员信息
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder append(String msg, String devMsg) {
        // devMsg is appended with no separator.
        append(msg);
        if (devMsg != null) {
            devMessage.append(devMsg);
        }
        return this;
    }

    /**
     * 追加开发人员信息
     *
     * @param devMsg 开发人员信息
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder appendDev(String devMsg) {
        if (devMsg != null) {
            devMessage.append(devMsg);
        }
        return this;
    }

    /**
     * @return int 用户信息的长度
     */
    public int length() {
        return message.length();
    }

    /**
     * 在用户信息的指定位置插入信息
     *
     * @param offset 位置
     * @param msg 信息
     * @return kd.sys.ricc.common.log.LogRecorder 当前记录器
     */
    public LogRecorder insert(int offset, String msg) {
        // offset must be between 0 and length(), otherwise StringIndexOutOfBoundsException is
        // thrown. A null msg inserts the text null.
        message.insert(offset, msg);
        return this;
    }

    /**
     * @return java.lang.StringBuffer 用户信息
     */
    public StringBuffer getMessage() {
        // Returns the live buffer, so changes made by the caller alter this record.
        return message;
    }

    /**
     * @return java.lang.StringBuffer 开发人员信息
     */
    public StringBuffer getDevMessage() {
        return devMessage;
    }

    /**
     * @return java.lang.String 用户信息
     */
    @Override
    public String getMessageStr() {
        return message.toString();
    }

    /**
     * 以文本替换用户信息（JSON还原时使用）
     *
     * @param messageStr 用户信息
     */
    public void setMessageStr(String messageStr) {
        // Clears first, so null leaves the message empty.
        message.setLength(0);
        append(messageStr);
    }

    /**
     * 以文本替换用户信息
     *
     * @param msg 用户信息
     */
    public void setMessage(String msg) {
        setMessageStr(msg);
    }

    /**
     * @return java.lang.String 开发人员信息
     */
    @Override
    public String getDevMessageStr() {
        return devMessage.toString();
    }

    /**
     * 以文本替换开发人员信息（JSON还原时使用）
     *
     * @param devMessageStr 开发人员信息
     */
    public void setDevMessageStr(String devMessageStr) {
        devMessage.setLength(0);
        if (devMessageStr != null) {
            devMessage.append(devMessageStr);
        }
    }

    /**
     * @return java.lang.String 分录日志
     */
    public String getEntryLogs() {
        return entryLogs;
    }

    /**
     * @param entryLogs 分录日志
     */
    public void setEntryLogs(String entryLogs) {
        this.entryLogs = entryLogs;
    }

    /**
     * @param endTime 结束时间（毫秒）
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return java.lang.String JSON：messageStr、devMessageStr、entryLogs
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject(4);
        json.put(MESSAGE_STR, getMessageStr());
        json.put(DEV_MESSAGE_STR, getDevMessageStr());
        // fastjson leaves null values out by default, so a null entryLogs is absent from the
        // output.
        json.put(ENTRY_LOGS, entryLogs);
        return json.toJSONString();
    }
}
