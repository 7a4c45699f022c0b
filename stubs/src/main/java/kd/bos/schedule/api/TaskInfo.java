// Stand-in for the Kingdee platform's task record: status, progress, description, custom data (JSON text) and failure of one dispatched job.
package kd.bos.schedule.api;

public class TaskInfo {

    private static final String COMPLETED = "COMPLETED";
    private static final String FAILED = "FAILED";

    private String id;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private long dispachTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** SCHEDULED, RUNNING, COMPLETED or FAILED; null for a task the executor does not know */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** the custom data the task fed back, as JSON text */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }

    public boolean isFailure() {
        return FAILED.equals(status);
    }
}
