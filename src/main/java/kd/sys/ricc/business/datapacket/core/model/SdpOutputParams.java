/*
 * Carries the outcome of a packet operation: an export file path, a success flag, a free parameter
 * map, selected-item text and a LogRecorder. The recorder collects user-facing and developer
 * messages, which are read back through the getters. The append overloads return this so calls can
 * be chained.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.log.LogRecorder;

/**
 * @Description 传输包输出参数
 */
public class SdpOutputParams {

    private String exportFilePath = "";
    private boolean success = false;
    /**
     * Final and created with the object, so every getter and append works on the same recorder.
     */
    private final LogRecorder error = new LogRecorder();
    private Map<String, Object> param = new HashMap<>();
    private String selectedInfo;

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public StringBuffer getDevError() {
        return error.getDevMessage();
    }

    public String getDevErrorStr() {
        return error.getDevMessageStr();
    }

    public StringBuffer getError() {
        return error.getMessage();
    }

    /**
     * Returns the live recorder, not a copy, so changes made through it show up in this object.
     */
    public LogRecorder getLogRecordBuilder() {
        return error;
    }

    public String getErrorStr() {
        return error.getMessageStr();
    }

    /**
     * Appends to the existing messages instead of replacing them, despite the setter name.
     */
    public void setError(StringBuffer error) {
        this.error.append(error);
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }


    public SdpOutputParams append(String errorMsg) {
        error.append(errorMsg);
        return this;
    }
    public SdpOutputParams append(Object errorMsg) {
        error.append(errorMsg);
        return this;
    }

    public SdpOutputParams append(String errorMsg, Throwable exception) {
        error.append(errorMsg, exception);
        return this;
    }

    public SdpOutputParams append(String errorMsg, String devErrorMsg) {
        error.append(errorMsg, devErrorMsg);
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public SdpOutputParams setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * Stamps the recorder's end time with the current clock; call it once the operation has
     * finished.
     */
    public void setEndTime() {
        error.setEndTime(System.currentTimeMillis());
    }
}
