// Stand-in for the Kingdee platform's handler of a click on a background task's notice: the task, its job and the views it belongs to.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;

public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;

    /** set by the client before the click */
    public void init(String taskId, JobFormInfo jobFormInfo) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
    }

    public void click(ClickEventArgs e) {
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** the view that started the job, while it is open */
    public IFormView getParentView() {
        return jobFormInfo.getParentPageId() == null ? null : Host.view(jobFormInfo.getParentPageId());
    }

    /** the main window: the first view the client opened */
    public IFormView getMainView() {
        return Host.mainView();
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(taskId);
        return pageId != null && !pageId.isEmpty() && Host.view(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
