/*
 * Drives the interface of the add-to-packet task. While the task runs, it opens the progress form
 * if none exists yet. When the task ends, it shows, in order of precedence, the task's failure
 * reason, an error recorded in the task data, or a summary of processed counts.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;

/**
 * @Description 添加到传输包任务的进度界面处理
 **/
public class AddTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        // 实现打开进度界面
        if (!isExistProgressForm()) {
            // The progress form is shown through the view that launched the task; if that view is
            // gone, only a notice appears on the main view.
            IFormView view = getShowFormView();
            if(view != null) {
                FormShowParameter showParameter = getFormShowParameter("ricc_addpacketprogress");
                view.showForm(showParameter);
                setProgressPageId(showParameter.getPageId());
            } else {
                getMainView().showMessage(ResManager.loadKDString("启动添加传输包任务的列表界面已关闭，无法再打开添加传输包进度界面","AddTaskClick_0","sys-ricc-platform"));
            }

        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = getShowFormView();
        if (view == null) {
            return;
        }

        // 任务失败时优先展示失败原因
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // A FAILED task with a non-blank failure reason shows only that reason, while a FAILED
        // task without one falls through to the result summary.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
                return;
            }
        } else {
            // 任务中记录了失败信息时展示报错
            Object failVal = taskData.get("fail");
            if (failVal != null) {
                boolean fail = (boolean) failVal;
                String failMessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failMessage)) {
                    view.showErrMessage(failMessage,
                            ResManager.loadKDString("添加到传输包报错", "AddTaskClick_1","sys-ricc-platform"));
                    return;
                }
            }
        }

        // 展示处理结果
        Object tatalVal = taskData.get("total");
        if (tatalVal != null) {
            String total = (String) tatalVal;
            String complete = (String)taskData.get("complete");
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2","sys-ricc-platform"),
                    String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条！",
                            "AddTaskClick_3","sys-ricc-platform"), total, complete), MessageTypes.Default);
        } else {
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2","sys-ricc-platform"));
        }
    }
}
