// Stand-in for the Kingdee platform's watcher of a background task: it follows the task until it ends.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private static final long MAX_WAIT_MILLIS = 600_000L;

    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext ctx, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + MAX_WAIT_MILLIS;
        while (!ScheduleServiceHelper.queryTask(taskId).isTaskEnd() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
