/*
 * Blocks the calling thread until a scheduled task finishes, polling its state through
 * ScheduleServiceHelper. Each time the reported progress changes, the latest TaskInfo is stored,
 * passed to TaskIf.ifUpdate, and the timeout clock restarts. A failed task, a stall longer than
 * the timeout, or repeated interrupts end the wait with a RiccBizException. The poll interval
 * grows from 500 ms to a 5000 ms cap through ScheduleUtil.getDynamicSleepSecond.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.exception.RiccBizException;

public class TaskHandler {
    private static final Log logger = LogFactory.getLog(TaskHandler.class);

    /**
     * Five minutes in milliseconds without any progress change before wait2End gives up.
     */
    private static final long DEFAULT_TIMEOUT = 5 * 60 * 1000;
    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_THREE = 3;

    // 任务名称
    private String taskName;
    // 调度任务id
    private String taskId;
    // 调度任务实体
    private TaskInfo taskInfo;
    // 调度任务事件，主要供进度更新获取调度中间信息时使用
    private TaskIf taskIf;

    public String getTaskName() {
        return this.taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /**
     * taskInfo must not be null, since its id is read here. The other constructors query the task,
     * so their id must name an existing task.
     */
    public TaskHandler(String taskName, TaskInfo taskInfo, TaskIf taskIf) {
        this.taskName = taskName;
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.taskIf = taskIf;
    }

    public TaskHandler(String taskName, String taskId, TaskIf taskIf) {
        this(taskName,ScheduleServiceHelper.queryTask(taskId),taskIf);
        // Restores the id as passed in, after the delegated constructor copied it from the queried
        // task.
        this.taskId = taskId;
    }

    public TaskHandler(String taskId, TaskIf taskIf) {
        this(getDefaultName(taskId), taskId,taskIf);
    }

    /**
     * Stack indexes: 0 is getStackTrace, 1 this method, 2 the TaskHandler(String, TaskIf)
     * constructor, and 3 its caller. The name therefore reads caller class, method and task id. If
     * frame 1 is not in TaskHandler, the fallback "taskId:" name is used.
     */
    private static String getDefaultName(String taskId) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > 4) {
            StackTraceElement currentMethod = elements[INDEX_ONE];
            if (TaskHandler.class.getName().equals(currentMethod.getClassName())) {
                return elements[INDEX_THREE].getClassName() + "." + elements[INDEX_THREE].getMethodName() + "." + taskId;
            }

        }
        return "taskId:" + taskId;
    }

    public void wait2End() {
        wait2End(true, DEFAULT_TIMEOUT);
    }

    public void wait2End(boolean progressCtrl) {
        wait2End(progressCtrl, DEFAULT_TIMEOUT);
    }

    /**
     * Returns an empty anonymous TaskIf when none is set, so ifUpdate can be called without a null
     * check.
     */
    public TaskIf getTaskIf() {
        return this.taskIf != null ? this.taskIf : new TaskIf() {};
    }

    public void setTaskIf(TaskIf taskIf) {
        this.taskIf = taskIf;
    }

    public void wait2End(boolean progressCtrl, long timeout) {
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        int interruptedCount = 0;

        while (true) {
            TaskInfo next = ScheduleServiceHelper.queryTask(getTaskId());
            // On failure the stored TaskInfo is not updated and ifUpdate is not called; only a
            // successful end stores the final state and notifies.
            if (next.isTaskEnd()) {
                if (next.isFailure()) {
                    logger.info(getTaskName() + "调度任务执行失败：" + next.getFailureReason());
                    throw new RiccBizException(String.format(ResManager.loadKDString("任务[%1$s]执行失败：%2$s","TaskHandler_0","sys-ricc-platform"),
                        getTaskName(), next.getFailureReason()));
                }
                setTaskInfo(next);
                getTaskIf().ifUpdate(getTaskInfo());
                logger.info(getTaskName() + "调度任务结束");
                break;
            } else {
                // Compares against the stored TaskInfo, so it must be non-null. Any progress
                // change, up or down, restarts the timeout clock.
                if (next.getProgress() != getTaskInfo().getProgress()) {
                    startTime = System.currentTimeMillis();
                    setTaskInfo(next);
                    getTaskIf().ifUpdate(getTaskInfo());
                } else if (progressCtrl && System.currentTimeMillis() - startTime > timeout) {
                    // With progressCtrl false the wait has no time limit. A task still in
                    // SCHEDULED status after the timeout gets its own message, pointing at the
                    // scheduler rather than at a stalled run.
                    if ("SCHEDULED".equals(next.getStatus())) {
                        throw new RiccBizException(String.format(ResManager.loadKDString("%s任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                            "TaskHandler_1","sys-ricc-platform"),
                            getTaskName()));
                    } else {
                        throw new RiccBizException(String.format(ResManager.loadKDString("%1$s任务进度已长时间无进展，目前进度: %2$d, 目前状态：%3$s","TaskHandler_2","sys-ricc-platform"),
                            getTaskName(), next.getProgress(), next.getStatus()));
                    }
                }

                try {
                    Thread.sleep(sleepSecond);
                } catch (InterruptedException e) {
                    // Because of the post-increment, interrupts 1 to 4 are swallowed and the loop
                    // keeps polling; the fifth throws. Each swallowed interrupt cuts that sleep
                    // short.
                    if (interruptedCount++ > INDEX_THREE) {
                        String message =  ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s","TaskHandler_3","sys-ricc-platform");
                        throw new RiccBizException(String.format(message, getTaskName(), e.getMessage()), e);
                    }
                }
                // Interval sequence in milliseconds: 500, 650, 845, and so on up to 4074, then
                // 5296, then 5000 from then on.
                sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
            }
        }



    }

}
