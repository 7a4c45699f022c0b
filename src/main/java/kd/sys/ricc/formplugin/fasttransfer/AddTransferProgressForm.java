/*
 * Runs the add-transfer background job and shows its progress. buildJobFormInfo passes a copy of
 * this form's custom params to ScheduleUtil, naming AddTransferTask as the task and
 * AddTransferTaskClick as the click handler. During the run, showDetails copies the total and
 * completed counts, the description and the final transfer status from the task's custom data.
 * When the job ends, showComplete stops the bar, then shows either the failure reason or a success
 * or failed panel, and removes this form's app cache entry. The view-log link opens the packet
 * logs whose ids the task stored under PACKET_LOG_ID.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.fasttransfer.AddTransferTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

public class AddTransferProgressForm extends AbstractProgressFormPlugin {
    /**
     * 查看日志超链接
     */
    public static final String VIEWLOG_LINK = "viewloglink";
    /**
     * 标签-添加数量
     */
    public static final String LABEL_TOTAL = "total";
    /**
     * 标签-完成数量
     */
    public static final String LABEL_COMPLETE = "complete";
    /**
     * 成功信息面板
     */
    public static final String SUCCESS_PANEL = "successpanel";
    /**
     * 失败信息面板
     */
    public static final String FAILED_PANEL = "failedpanel";
    /**
     * 同步面板
     */
    public static final String SYNC_PANEL = "syncpanel";

    /**
     * task参数：log id
     */
    public static final String PACKET_LOG_ID = "packetLogId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(VIEWLOG_LINK);
    }

    @Override
    public JobFormInfo buildJobFormInfo() {
        Map<String, Object> allParam = this.getView().getFormShowParameter().getCustomParams();
        // Copies the map so the job gets its own parameter map rather than the show parameter's.
        Map<String, Object> params = new HashMap<>(allParam);

        String taskName = ResManager.loadKDString("添加传输", "AddTransferProgressForm_0", "sys-ricc-platform", new Object[0]);
        return ScheduleUtil.buildJobFormInfo(taskName, AddTransferTask.class.getName(), AddTransferTaskClick.class.getName(), this.getView(), params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        if (data.isEmpty()) {
            return;
        }
        String totalVal = (String) data.get(LABEL_TOTAL);
        // A missing count is shown as "0" on both labels.
        String total = (totalVal != null ? totalVal : "0");
        String completeVal = (String) data.get(LABEL_COMPLETE);
        String complete = (completeVal != null ? completeVal : "0");

        Label totalLabel = this.getControl(LABEL_TOTAL);
        totalLabel.setText(total);
        Label completeLabel = this.getControl(LABEL_COMPLETE);
        completeLabel.setText(complete);

        String desc = taskInfo.getDesc();
        if (!StringUtils.isEmpty(desc)) {
            this.getModel().setValue("desc", desc);
            this.getView().updateView("desc");
        }
        // 显示目标中心同步信息
        String transferstatus = (String) data.get("transferstatus");
        // The transfer status is shown only once the total and completed strings match, for
        // example "5" and "5".
        if ((transferstatus != null) && StringUtils.equals(total, complete)) {
            this.getModel().setValue("transferstatus", transferstatus);
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);

        // 停止进度条刷新
        this.stopBar();

        // The status is compared in upper case. A failed job shows its reason, if it has one, and
        // switches no panel.
        if (StringUtils.equals("FAILED", taskInfo.getStatus().toUpperCase())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
        } else {
            //判断有无失败数据
            String failmessage = (String) taskData.get("failmessage");
            // A non-blank failmessage shows the failed panel without setting the bar to 100.
            if (StringUtils.isNotBlank(failmessage)) {
                showPanel(FAILED_PANEL);
            } else {
                showPanel(SUCCESS_PANEL);
                e.setProgress(100);
            }

        }

        // 清除缓存数据
        String cacheKey = this.getCurrentAppCacheKey();
        this.getCurrentAppCache().remove(cacheKey);
    }

    /**
     * Shows only the given panel, hiding the other two. It passes metadata key gr with value 1 to
     * the shown panel and relabels the cancel button "Close".
     */
    private void showPanel(String showPanel) {
        //显示指定面板，隐藏其他面板
        this.getView().setVisible(false, SUCCESS_PANEL, SYNC_PANEL, FAILED_PANEL);
        this.getView().setVisible(true, showPanel);

        Map<String, Object> notHidden = new HashMap<>(1);
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata(showPanel, notHidden);

        String newName = ResManager.loadKDString("关闭", "AddTransferProgressForm_1", "sys-ricc-platform", new Object[0]);
        modifyControlName("btncancel", newName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (VIEWLOG_LINK.equals(key)) {
            String taskId = getTaskId();
            Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
            Object packetLogId = data.get(PACKET_LOG_ID);
            // Without stored log ids the click does nothing.
            if (packetLogId == null) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<Long> packetLogIds = (List<Long>) data.get(PACKET_LOG_ID);
            // A single id opens that log directly; any other count, empty included, opens a log
            // list filtered by the ids.
            if (packetLogIds.size() == 1) {
                ShowParameterUtil.showLog(packetLogIds.get(0), this.getView(), ShowType.Modal, "4");
            } else {
                QFilter qFilter = new QFilter("id", "in", packetLogIds);
                ShowParameterUtil.showLogs(this.getView(), qFilter, ShowType.Modal);
            }
        }
    }
}
