/*
 * Runs a progress-bar form that either starts a scheduled background task or follows one that
 * already exists, and shows that task's progress. The task id, the serialized job form info and
 * the started and finished flags are kept in the page cache, while canClose is kept on the
 * instance. After afterBindData starts the bar, the bar's polling calls onProgress. On its first
 * call with no task id, onProgress dispatches a task. After that, it queries the task and either
 * updates the percent and details or hands over to complete. Closing a running form asks whether
 * to move the task to the background. Confirming closes the form and hands the task to a
 * client-side monitor.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 进度条表单基类
 *
 */
public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    // 进度条控件key
    private static final String KEY_PROGRESSBAR = "progressbarap";
    // 是否可以直接关闭
    private boolean canClose = false;

    /**
     * Starts the bar first so polling begins, then, when the form is opened with an existing task
     * id, restores that task's current percent and details at once instead of waiting for the
     * first poll.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        startBar();

        // 判断任务是否存在
        String taskId = this.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 已存在任务,从taskInfo.getProgress读取进度
            int progress = taskInfo.getProgress();
            // 当进度大于等于100时，进度设置为90
            if (progress >= 100) {
                // A reported 100 is shown as 90 here, because the 99 and 100 steps are reserved
                // for complete and showComplete once the task is seen to have ended.
                progress = 90;
            }
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            // 页面显示明细信息
            this.showDetails(taskInfo);
        }
    }

    /**
     * The start flag is read before it is set, so only the very first call with a blank task id
     * dispatches. If that dispatch yields no task, later calls see started with a blank id and
     * return doing nothing.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        // 获取启动时传进来的任务id
        String taskId = this.getTaskId();
        // 此方法会被多次执行，所以需要判断任务是否已经开始
        boolean start = this.isStart();
        // 更新任务标志为已开始
        this.setStart();
        if (!start && StringUtils.isBlank(taskId)) {
            // 未生成任务，提交后台任务
            this.dispatchTask();
            return;
        }
        // 判断任务id是否存在
        if (StringUtils.isBlank(taskId)) {
            // Reached when a task was already requested but no id is stored, for example when
            // buildJobFormInfo returned null.
            return;
        }
        // 查询任务进度
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务是否已结束：1、任务完成；2、任务失败
        if (taskInfo.isTaskEnd()) {
            // 完成或失败
            this.complete(taskInfo, e);
        } else {
            // 任务未结束时，从taskInfo.getProgress读取进度
            int progress = taskInfo.getProgress();
            // 任务未结束但进度大于等于100时，进度设置为90
            if (progress >= 100) {
                // For example, a running task that reports 100 is shown as 90, so the bar never
                // looks full before the end sequence in complete.
                progress = 90;
            }
            // 设置进度
            e.setProgress(progress);
            // 页面显示明细信息
            this.showDetails(taskInfo);
        }
    }

    // 明细信息，子类实现(任务未结束时/启动任务时显示)
    public abstract void showDetails(TaskInfo taskInfo);

    // 任务完成
    public void complete(TaskInfo taskInfo, ProgressEvent e) {
        // Completion takes two polls. The first poll that sees the task ended sets the finished
        // flag, shows 99 and the last details. The next poll calls showComplete. The finished flag
        // also lets beforeClosed close the form without asking.
        boolean isFinished = this.isFinished();
        this.setFinished();
        if (!isFinished) {
            // 第一次检测到任务结束时，先显示最后一次的明细内容，下一次再显示完成信息
            e.setProgress(99);
            this.showDetails(taskInfo);
            return;
        }
        this.showComplete(taskInfo, e);
    }

    // 显示任务完成，子类实现
    public abstract void showComplete(TaskInfo taskInfo, ProgressEvent e);

    // 获取任务表单信息
    private JobFormInfo getJobFormInfo() {
        String jobFormInfoStr;
        // A custom parameter given when the form was opened takes precedence over the value cached
        // by putJobFormInfo. Both hold JSON, and a blank value yields null.
        if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_jobforminfo")) {
            jobFormInfoStr = getView().getFormShowParameter().getCustomParam("ricc_jobforminfo");
        } else {
            jobFormInfoStr = getPageCache().get("ricc_jobforminfo");
        }
        if (StringUtils.isBlank(jobFormInfoStr)) {
            return null;
        } else {
            return SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
        }
    }

    // 缓存任务表单信息
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        // Passing null removes the entry, so a later getJobFormInfo returns null unless a custom
        // parameter supplies one.
        if (jobFormInfo == null) {
            getPageCache().remove("ricc_jobforminfo");
        } else {
            String jobFormInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put("ricc_jobforminfo", jobFormInfoStr);
        }
    }

    // 构造任务表单信息，子类实现
    public abstract JobFormInfo buildJobFormInfo();

    // 判断当前处理是否已挂起
    public boolean isSuspending() {
        // The key is derived from getTaskName. A missing or blank value counts as not suspended,
        // and only text that Boolean.parseBoolean reads as "true" counts as suspended.
        String suspending = getPageCache().get(getCurrentAppCacheKey());
        if (StringUtils.isBlank(suspending)) {
            return false;
        }
        return Boolean.parseBoolean(suspending);
    }

    // 获取启动时传进来的任务id
    public String getTaskId() {
        // When the opening custom parameters contain ricc_taskid, that value wins even if
        // putTaskId later cached a different id.
        if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_taskid")) {
            return (String) getView().getFormShowParameter().getCustomParam("ricc_taskid");
        } else {
            return getPageCache().get("ricc_taskid");
        }
    }

    // 缓存任务id
    private void putTaskId(String taskId) {
        getPageCache().put("ricc_taskid", taskId);
    }

    // 判断任务是否已经开始
    public boolean isStart() {
        // Missing or blank means not started, which is what the first onProgress call sees.
        String start = getPageCache().get("isstart");
        if (StringUtils.isBlank(start)) {
            return false;
        } else {
            return Boolean.parseBoolean(start);
        }
    }

    // 设置任务已开始
    public void setStart() {
        getPageCache().put("isstart", String.valueOf(true));
    }

    // 判断任务是否已完成
    public boolean isFinished() {
        String finished = getPageCache().get("isfinished");
        if (StringUtils.isBlank(finished)) {
            return false;
        } else {
            return Boolean.parseBoolean(finished);
        }
    }

    // 设置任务已完成
    public void setFinished() {
        getPageCache().put("isfinished", String.valueOf(true));
    }

    /**
     * Without this subscription the bar's polling never reaches onProgress, and no task would be
     * dispatched or followed.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    /**
     * The close goes ahead directly only when the task has started, is not suspended, and either
     * canClose or the finished flag is set. If not started or suspended, the close is cancelled.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 已开始且未挂起：可直接关闭或已完成时通知关闭，否则询问是否转为后台执行
        if (this.isStart() && !this.isSuspending()) {
            if (this.isCanClose() || this.isFinished()) {
                this.notifyBeforeClosed(getView());
                return;
            }

            // When the task has started but no task id is stored, neither branch cancels, so the
            // close goes ahead.
            if (StringUtils.isNotBlank(this.getTaskId())) {
                this.getView()
                    .showConfirm(
                        String.format(ResManager.loadKDString(
                            "确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。%s",
                            "AbstractProgressFormPlugin_0", "sys-ricc-platform", new Object[0]),
                            this.getExtCloseConfirmMsg()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
                // The bar is paused while the confirm dialog is open; confirmCallBack restarts it
                // unless the task is sent to the background.
                this.stopBar();
                // The close is always cancelled here; the actual close happens later through
                // toBackground and closeForm.
                e.setCancel(true);
            }
        } else {
            // 未开始或已挂起时取消关闭
            e.setCancel(true);
        }
    }

    /**
     * The returned text fills the %s placeholder of the background confirm message, so subclasses
     * can override it to change the extra hint.
     */
    public String getExtCloseConfirmMsg() {
        return ResManager.loadKDString("如右下角没有出现进度球，可前往【实施配置中心】->【监控统计】->【传输包日志管理】点击编号超链接查看。",
            "AbstractProgressFormPlugin_1", "sys-ricc-platform", new Object[0]);
    }

    /**
     * 关闭时通知，子类继承实现
     */
    public void notifyBeforeClosed(IFormView view) {

    }

    /**
     * A Yes result sends the task to the background. Any other result resumes polling that was
     * paused in beforeClosed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            this.toBackground();
        } else {
            ProgressBar bar = this.getControl(KEY_PROGRESSBAR);
            bar.start();
        }
    }

    // 开始执行，开启进度条
    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    // 停止进度条
    public void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * canClose is set before close so the beforeClosed raised by close takes the direct path
     * instead of prompting again. The progress page id for the task is cleared before closing.
     */
    private void closeForm() {
        this.setCanClose(true);
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        getView().close();
    }

    /**
     * When the subclass builds no job form info, nothing is dispatched and no task id is stored.
     * On success, both the id and the info are cached for onProgress and toBackground.
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = buildJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.putTaskId(taskId);
        this.putJobFormInfo(jobFormInfo);
    }

    // 当前应用缓存
    public IAppCache getCurrentAppCache() {
        // Resolves the application cache of the app that owns the ricc_datapacket entity.
        return AppCache.get(EntityMetadataCache.getDataEntityType("ricc_datapacket").getAppId());
    }

    // 当前缓存suspend的key
    public String getCurrentAppCacheKey() {
        // For example, a subclass named CommonPacketProgressFormPlugin gets the key
        // CommonPacketProgressFormPlugin_SUSPEND_ricc_datapacket.
        return getTaskName() + "_SUSPEND_" + "ricc_datapacket";
    }

    // 转入后台执行
    private void toBackground() {
        // The form is closed first. Registration with the client proxy and the monitor thread
        // happens only when a task id exists, the proxy does not already hold that task, and job
        // form info is available.
        this.closeForm();
        String taskId = this.getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务尚未加入客户端后台任务时，加入并启动后台监控
        if (!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
                    taskId);
                ThreadPools.executeOnce(this.getTaskName() + "-background-monitor", subscriber);
            }
        }
    }

    // 修改控件的标签
    public void modifyControlName(String controlKey, String newName) {
        // 修改标签
        Map<String, Object> controlMap = new HashMap(2);
        // Builds {"text": {current language code: newName}}, so only the label for the current
        // language is replaced.
        Map<String, Object> controlNameMap = new HashMap(2);
        controlNameMap.put(Lang.get().toString(), newName);
        controlMap.put("text", controlNameMap);
        getView().updateControlMetadata(controlKey, controlMap);
    }

    public boolean isCanClose() {
        return this.canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    // 获取任务名称
    public String getTaskName() {
        // Each subclass gets its own suspend cache key and monitor thread name from its simple
        // class name.
        return this.getClass().getSimpleName();
    }
}
