// Stand-in for the Kingdee platform's client-side list of background tasks (the progress ball): their jobs and progress pages.
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.Host;

public final class TaskClientProxy {

    private static final Map<String, JobFormInfo> JOBS = new LinkedHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new LinkedHashMap<>();
    private static final java.util.Set<String> ENDED = new java.util.HashSet<>();

    private TaskClientProxy() {
    }

    public static synchronized void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        JOBS.put(taskInfo.getId(), jobFormInfo);
        Host.print("BACKGROUND TASK " + jobFormInfo.getJobInfo().getName() + " " + taskInfo.getId());
    }

    public static synchronized boolean isExistTask(String taskId) {
        return JOBS.containsKey(taskId);
    }

    public static synchronized void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }

    public static synchronized String getProgressPageId(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }

    /** the client removes a task from its background tasks */
    public static synchronized void delTask(IFormView view, String taskId) {
        JOBS.remove(taskId);
    }

    /** marks the end of a task as told to the client; false when it was told already */
    public static synchronized boolean markEnded(String taskId) {
        return ENDED.add(taskId);
    }

    /** the background tasks by task id, oldest first */
    public static synchronized Map<String, JobFormInfo> getTasks() {
        return new LinkedHashMap<>(JOBS);
    }

    /** a new run has no background tasks */
    public static synchronized void clear() {
        JOBS.clear();
        PROGRESS_PAGES.clear();
        ENDED.clear();
    }
}
