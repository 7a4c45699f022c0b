// Stand-in for the Kingdee platform's task DAO: the task records in memory; progress and custom data updates, unknown ids ignored.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.TaskInfo;

public class TaskDao {

    /**
     * Task records live only in this map and are lost when the process ends, whereas the
     * platform's task DAO keeps them in its database.
     */
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskInfo task = taskId == null ? null : tasks.get(taskId);
        if (task == null) {
            return;
        }
        synchronized (task) {
            task.setProgress(progress);
            task.setDesc(desc);
            if (customData != null) {
                task.setData(JSON.toJSONString(customData));
            }
        }
    }

    public void updateCustomData(String taskId, Map<String, Object> customData) {
        TaskInfo task = taskId == null ? null : tasks.get(taskId);
        if (task == null || customData == null) {
            return;
        }
        synchronized (task) {
            task.setData(JSON.toJSONString(customData));
        }
    }

    /** a copy of the task as it stands now; null for an unknown id */
    public TaskInfo get(String taskId) {
        TaskInfo task = taskId == null ? null : tasks.get(taskId);
        if (task == null) {
            return null;
        }
        synchronized (task) {
            TaskInfo copy = new TaskInfo();
            copy.setId(task.getId());
            copy.setStatus(task.getStatus());
            copy.setProgress(task.getProgress());
            copy.setDesc(task.getDesc());
            copy.setData(task.getData());
            copy.setFailureReason(task.getFailureReason());
            copy.setDispachTime(task.getDispachTime());
            return copy;
        }
    }

    /** whether every task has ended */
    public boolean allEnded() {
        for (TaskInfo task : tasks.values()) {
            synchronized (task) {
                if (!task.isTaskEnd()) {
                    return false;
                }
            }
        }
        return true;
    }

    void add(TaskInfo task) {
        tasks.put(task.getId(), task);
    }

    /** a new status; a completed task is at 100 */
    void setStatus(String taskId, String status, String failureReason) {
        TaskInfo task = tasks.get(taskId);
        synchronized (task) {
            task.setStatus(status);
            if (failureReason != null) {
                task.setFailureReason(failureReason);
            }
            if ("COMPLETED".equals(status)) {
                task.setProgress(100);
            }
        }
    }
}
