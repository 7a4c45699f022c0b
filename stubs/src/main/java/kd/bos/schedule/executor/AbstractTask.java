// Stand-in for the Kingdee platform's background task base: the executor sets the task id and calls execute on a worker thread.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** the writer of the task's progress; a task that feeds its progress back returns its own */
    public Object getProcess() {
        return null;
    }
}
