// Stand-in for the Kingdee platform's schedule service: dispatches jobs to the executor and answers task queries.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return ExecutorService.getInstance().dispatch(jobInfo);
    }

    /** the task as it stands now; an unknown id gives an empty task (no status, progress 0) */
    public static TaskInfo queryTask(String taskId) {
        // 查询尚未开始的任务时，它已被分发出去
        ExecutorService.getInstance().start(taskId);
        TaskInfo task = ExecutorService.getInstance().getObjectFactory().getTaskDao().get(taskId);
        if (task == null) {
            task = new TaskInfo();
            task.setId(taskId);
        }
        return task;
    }
}
