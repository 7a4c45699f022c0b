/*
 * Drives the progress dialog of a background job that adds selected items to a transfer packet.
 * buildJobFormInfo checks the form's custom parameters and copies them into the job parameters,
 * adding the request context, the page id and the direct-add pack mode. While the job runs,
 * showDetails reads the total and complete counts that the task publishes and shows them.
 * showComplete then shows either an error or the success panel, and stops the bar. On success it
 * puts an "isSuccess" flag in the page cache, and beforeClosed reads and clears that flag so the
 * parent form is told only about a successful run.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * 添加到传输包进度条表单
 *
 */
public class AddPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    /**
     * Each key does two jobs: it reads a count from the task's custom data, and it finds the label
     * control that shows that count.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_CURRENTROW = "currentrow";

    private static final String LABEL_SUCCESSALL = "successall";
    /**
     * On success the success panel is shown and the other two panels are hidden.
     */
    private static final String PANEL_SUCCESSS = "successpanel";
    private static final String PANEL_SYNC = "addpanel";
    private static final String PANEL_FALI = "failedpanel";

    /**
     * 显示信息
     */
    @Override
    public void showDetails(TaskInfo taskInfo) {
        // The task publishes its counts as strings. An empty map means nothing has been published
        // yet, so every label keeps its earlier text.
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        if (data.size() <= 0) {
            return;
        }
        String totalVal = (String) data.get(KEY_TOTAL);
        // A missing total or complete count is treated as 0.
        int totalCount = totalVal != null ? Integer.parseInt(totalVal) : 0;
        String competeVal = (String) data.get(KEY_COMPLETE);
        int completeCount = competeVal != null ? Integer.parseInt(competeVal) : 0;
        Label totalLabel = getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(totalCount));
        Label completeLabel = getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(completeCount));
        Label currentrowLabel = getControl(KEY_CURRENTROW);
        // The row being worked on is one past the completed count, capped at the total. For
        // example, total 5 and complete 2 shows 3, while total 5 and complete 5 shows 5, not 6.
        int currentrowCount = completeCount + 1;
        if (currentrowCount > totalCount) {
            currentrowCount = totalCount;
        }
        currentrowLabel.setText(String.valueOf(currentrowCount));
        // When every item is done, the title shows the task's description. If only one count is
        // missing (read as 0), this holds exactly when the other count is also 0.
        if (totalCount == completeCount) {
            Label titleLabel = getControl("title");
            titleLabel.setText(taskInfo.getDesc());
        }

    }

    /**
     * 作业执行完成
     */
    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // A task in FAILED status shows its failure reason, if it has one, and returns before the
        // success flag is set or any panel changes.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                getView().showMessage(taskInfo.getFailureReason());
            }
            // 关闭进度条
            stopBar();
            return;
        } else {
            // A task can also report a logical failure through its data. The error path runs only
            // when "fail" is true and "failmessage" is not blank; in every other case the run is
            // handled as a success.
            Object failVal = taskData.get("fail");
            if (failVal != null) {
                boolean fail = (Boolean) failVal;
                String failmessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    getView().showErrMessage(failmessage,
                            ResManager.loadKDString("\u6dfb\u52a0\u5230\u4f20\u8f93\u5305\u62a5\u9519", "AddPacketProgressFormPlugin_0",
                                    "sys-ricc-platform",
                                    new Object[0]));
                    Label titleLabel = getControl("title");
                    titleLabel.setText(ResManager.loadKDString("\u6dfb\u52a0\u5230\u4f20\u8f93\u5305\u51fa\u73b0\u9519\u8bef\uff0c\u4efb\u52a1\u5df2\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u9875\u9762\u540e\u91cd\u8bd5\u3002",
                            "AddPacketProgressFormPlugin_1", "sys-ricc-platform", new Object[0]));
                    String newName = ResManager.loadKDString("\u5173\u95ed", "AddPacketProgressFormPlugin_4",
                            "sys-ricc-platform", new Object[0]);
                    // The cancel button is given the localized close text, just as it is on the
                    // success path.
                    modifyControlName("btncancel", newName);
                    // 关闭进度条
                    stopBar();
                    return;
                }
            }
        }
        // 隐藏进度条面板,显示成功面板
        Label success = getControl(LABEL_SUCCESSALL);
        // The completed count is shown as the success total. String concatenation turns a missing
        // value into the text "null".
        success.setText("" + taskData.get(KEY_COMPLETE));
        // 作业成功 显示成功界面,隐藏同步中界面
        getView().setVisible(true, PANEL_SUCCESSS);
        getView().setVisible(false, PANEL_SYNC, PANEL_FALI);
        // Besides the visibility change, the success panel's metadata is updated with "gr" set to
        // 1.
        Map<String, Object> notHidden = new HashMap<>(1);
        notHidden.put("gr", 1);
        getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
        // beforeClosed reads this flag to decide whether to report back to the parent.
        getPageCache().put("isSuccess", "true");
        // 修改取消为关闭
        String newName = ResManager.loadKDString("\u5173\u95ed", "AddPacketProgressFormPlugin_4", "sys-ricc-platform",
                new Object[0]);
        modifyControlName("btncancel", newName);
        // The progress is set to 100 before the bar stops, so it ends full.
        e.setProgress(100);
        // 关闭进度条
        stopBar();
        // 作业完成后，移除缓存中保存的作业参数数据
        getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }

    /**
     * 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent gets a map with isSuccess set to true only after a successful run; on any
        // other close it gets nothing.
        super.beforeClosed(e);
        String isSuccess = this.getPageCache().get("isSuccess");
        if (StringUtils.equals(isSuccess, "true")) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("isSuccess", true);
            this.getView().returnDataToParent(returnData);
        }

        // The flag is cleared on every close, so a later use of the same page cache starts without
        // it.
        this.getPageCache().remove("isSuccess");
    }

    /**
     * 创建JobFormInfo
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        // Returns null when formId or parentPageId is missing; checkCustParams has already shown
        // the error notification by then.
        if (!this.checkCustParams()) {
            return null;
        }
        final Map<String, Object> allParam = this.getView().getFormShowParameter().getCustomParams();
        // Works on a copy, so the added entries do not change the show parameter's own map.
        Map<String, Object> params = new HashMap<>(allParam);
        params.put("requestcontext", RequestContext.get());
        params.put("pageId", this.getView().getPageId());
        // Any packmode passed in by the caller is overwritten with the direct-add mode.
        params.put("packmode", PackMode.ADD_DIRECTLY.getValue());

        // The job gets a localized title and uses AddDataPacketTask as the task class and
        // AddTaskClick as the click handler.
        return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("\u6dfb\u52a0\u5230\u4f20\u8f93\u5305",
                "AddPacketProgressFormPlugin_2", "sys-ricc-platform",
                new Object[0]), AddDataPacketTask.class.getName(), AddTaskClick.class.getName(),
                this.getView(), params);
    }

    /**
     * 检查参数
     */
    private boolean checkCustParams() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Both keys only have to be present (not null); their values are not checked here.
        if (params.get("formId") == null || params.get("parentPageId") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u53c2\u6570\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8868\u5355!",
                    "AddPacketProgressFormPlugin_3", "sys-ricc-platform",
                    new Object[0]));
            return false;
        }
        return true;
    }

}
