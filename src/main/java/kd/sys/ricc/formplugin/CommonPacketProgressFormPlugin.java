/*
 * Shows the progress of a transfer packet task by filling labels from the task's custom data while
 * it runs. When it ends, it shows either a success panel or a failure panel. buildJobFormInfo
 * returns null, so this form never dispatches a task itself and only follows a task id that
 * getTaskId already finds. The result button opens the logs recorded under that task id, one log
 * or a list, depending on how many rows were selected when the form was opened. The selected rows
 * come as a serialized string in a custom parameter.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * 传输包进度条表单插件
 *
 */
public class CommonPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    /**
     * Name of the custom parameter carrying the serialized selected rows that getSelectRowsStr
     * reads.
     */
    public static final String CUSTPARAM_SELECTROWS = "selectRows";
    // 任务标题key
    private static final String KEY_TITLE = "title";
    // 选择包总数key
    private static final String KEY_SELECTPACKET = "selectPacket";
    // 单据总数key
    private static final String KEY_TOTAL = "total";
    // 同步完成的单据总数key
    private static final String KEY_COMPLETESDP = "completesdp";
    // 完成的包总数key
    private static final String KEY_COMPLETE = "complete";
    // 当前同步单据顺序控件key
    private static final String KEY_CURRENTROW = "currentrow";
    // 同步成功的包总数控件key
    private static final String LABEL_SUCCESS = "success";
    // 同步失败的包总数控件key
    private static final String LABEL_FAILED = "failed";
    // 同步成功单据总数控件key
    private static final String LABEL_SUBSUCCESS = "subsuccess";
    // 同步失败单据总数控件key
    private static final String LABEL_SUBFAILED = "subfailed";
    // 全部成功时包总数控件key
    private static final String LABEL_SUCCESSALL = "successall";
    // 全部成功时单据总数控件key
    private static final String LABEL_SUCCESSSUBALL = "successsuball";
    // 成功面板控件key
    private static final String PANEL_SUCCESSS = "successpanel";
    // 运行面板控件key
    private static final String PANEL_SYNC = "syncpanel";
    // 失败面板控件key
    private static final String PANEL_FALI = "failedpanel";

    // 明细信息(任务未结束时/启动任务时显示)
    @Override
    public void showDetails(TaskInfo taskInfo) {
        // 获取任务执行过程自定义写入的数据
        String strData = taskInfo.getData();
        // With no custom data yet, the labels keep their previous text.
        if (StringUtils.isBlank(strData)) {
            return;
        }
        // Counts are parsed through toString, so they may arrive as JSON numbers or numeric
        // strings. A missing count is shown as 0.
        Map<String, Object> data = (Map)SerializationUtils.fromJsonString(strData, Map.class);
        // 获取任务总条数
        Object totalVal = data.get(KEY_TOTAL);
        int totalCount = totalVal != null ? Integer.parseInt(totalVal.toString()) : 0;
        // 获取完成同步单据数量
        Object completesdpVal = data.get(KEY_COMPLETESDP);
        int completeSdpCount = completesdpVal != null ? Integer.parseInt(completesdpVal.toString()) : 0;

        // 获取任务名称
        Object titleVal = data.get(KEY_TITLE);
        String title = titleVal != null ? (String)titleVal : "";

        // 修改控件
        Label totalLabel = this.getControl("total");
        totalLabel.setText(String.valueOf(totalCount));
        Label completesdpLabel = this.getControl("completesdp");
        completesdpLabel.setText(String.valueOf(completeSdpCount));
        Label currentrowLabel = this.getControl("currentrow");
        // The row in progress is one past the completed count but never beyond the total. For
        // example, total 10 with 3 done shows 4, 10 done shows 10, and total 0 shows 0.
        int completeSdpCounts = completeSdpCount + 1;
        if (completeSdpCounts > totalCount) {
            completeSdpCounts = totalCount;
        }
        currentrowLabel.setText(String.valueOf(completeSdpCounts));

        Label titleLabel = this.getControl("title");
        // A missing title clears the label to an empty string.
        titleLabel.setText(title);
    }

    // 任务完成
    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        // 获取任务执行过程自定义写入的数据
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // 获取选择的包数量
        String selectPacketVal = (String)taskData.get(KEY_SELECTPACKET);
        // Unlike showDetails, these values are cast to String, so the custom data must hold the
        // counts as strings. A missing value counts as 0.
        int selectPacket = selectPacketVal != null ? Integer.parseInt(selectPacketVal) : 0;
        // 获取完成的包数量
        String competeVal = (String)taskData.get(KEY_COMPLETE);
        int complete = competeVal != null ? Integer.parseInt(competeVal) : 0;
        // 获取任务总条数
        String totalVal = (String)taskData.get(KEY_TOTAL);
        int totalCount = totalVal != null ? Integer.parseInt(totalVal) : 0;
        // 获取完成同步单据数量
        String completeSdpVal = (String)taskData.get(KEY_COMPLETESDP);
        int completeSdpCount = completeSdpVal != null ? Integer.parseInt(completeSdpVal) : 0;
        // 获取失败单据数量
        int failCount = totalCount - completeSdpCount;

        // 判断是否显示失败面板
        if (failCount > 0 || (complete == 0 && failCount == 0)) {
            // 修改控件
            Label success = this.getControl(LABEL_SUCCESS);
            // The failure panel is chosen when any document failed, or when no packet completed
            // and none failed. For example, total 5 with 3 done gives failCount 2, and the
            // failed-packet count is selectPacket minus complete. Total 5 with 5 done and complete
            // 2 gives the success panel.
            success.setText(complete + "");
            Label fail = this.getControl(LABEL_FAILED);
            fail.setText((selectPacket - complete) + "");
            Label subsuccess = this.getControl(LABEL_SUBSUCCESS);
            subsuccess.setText(completeSdpCount + "");
            Label subfaild = this.getControl(LABEL_SUBFAILED);
            subfaild.setText(failCount + "");

            // 显示或隐藏
            this.getView().setVisible(Boolean.TRUE, new String[] {PANEL_FALI});
            this.getView().setVisible(Boolean.FALSE, new String[] {PANEL_SYNC, PANEL_SUCCESSS});
            Map<String, Object> notHidden = new HashMap<String, Object>(1);
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(PANEL_FALI, notHidden);
        } else {
            // 修改控件
            Label success = this.getControl(LABEL_SUCCESSALL);
            // On full success, the selected packet count and the total document count are shown as
            // the success figures.
            success.setText(selectPacket + "");
            Label successsuball = this.getControl(LABEL_SUCCESSSUBALL);
            successsuball.setText(totalCount + "");
            // 显示或隐藏
            this.getView().setVisible(Boolean.TRUE, new String[] {PANEL_SUCCESSS});
            this.getView().setVisible(Boolean.FALSE, new String[] {PANEL_SYNC, PANEL_FALI});
            Map<String, Object> notHidden = new HashMap<String, Object>(1);
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
        }

        Object dataFailVal = taskData.get("fail");
        // 任务状态为失败时，提示后直接返回
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // 显示失败信息
            if (CommonUtil.isShowStackTrace()) {
                // CommonUtil.isShowStackTrace decides between the raw failure reason and a generic
                // localized notice.
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String errMsg = ResManager.loadKDString("任务失败，请查日志分析", "CommonPacketProgressFormPlugin_0", "sys-ricc-platform", new Object[0]);
                this.getView().showErrorNotification(errMsg);
            }
            // Returning here leaves the percent where it was, keeps the cancel button's label, and
            // leaves the suspend key in the app cache.
            this.stopBar();
            return;
        } else if (dataFailVal != null) {
            // 任务数据标记失败时的处理
            boolean fail = (boolean)dataFailVal;
            // The fail entry must be a Boolean for the cast. Only true together with a non-blank
            // failmessage stops here; otherwise completion continues normally.
            String failmessage = (String)taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                this.getView().showErrorNotification(failmessage);
                this.stopBar();
                return;
            }
        }

        // 将取消按钮改为关闭
        String newName = ResManager.loadKDString("关闭", "CommonPacketProgressFormPlugin_2", "sys-ricc-platform", new Object[0]);
        // The btncancel label is changed to the localized word for close.
        this.modifyControlName("btncancel", newName);

        // 设置进度条为100
        e.setProgress(100);
        // 停止进度条
        this.stopBar();
        // Removes this form's suspend key from the application cache only on the normal completion
        // path.
        this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }

    @Override
    public void registerListener(EventObject e) {
        // super keeps the progress listener registered; the two buttons are added on top of it.
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnresult");
    }

    @Override
    public void click(EventObject evt) {
        // Only btnresult is handled here; a btncancel click passes through with no action in this
        // method.
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btnresult".equals(controlKey)) {
            ListSelectedRowCollection selectRows = getSelectRows();
            // With exactly one selected row, the single log for this task id is opened with its
            // optype. With any other count, a modal list of all logs for the task id is shown.
            if (selectRows.size() == 1) {
                QFilter[] qFilters = new QFilter[] {new QFilter("taskid", "=", this.getTaskId())};
                DynamicObject log = QueryServiceHelper.queryOne("ricc_log", "id,packet,optype", qFilters);
                ShowParameterUtil.showLog(log.get("id"), this.getView(), ShowType.Modal, log.getString("optype"));
                return;
            }

            QFilter qFilter = new QFilter("taskid", "=", this.getTaskId());
            ShowParameterUtil.showLogs(this.getView(), qFilter, ShowType.Modal);
        }

    }

    // 构造任务表单信息
    @Override
    public JobFormInfo buildJobFormInfo() {
        // Returning null means the dispatch step in onProgress never submits a task from this
        // form.
        return null;
    }

    // 检查自定义参数
    public boolean checkCustParams() {
        // An empty selection shows a notification and returns false; any selection returns true.
        ListSelectedRowCollection selectRows = getSelectRows();

        // 检查选择行，如果未选择行结束方法
        if (selectRows.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先勾选数据。", "CommonPacketProgressFormPlugin_1", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

    public ListSelectedRowCollection getSelectRows() {
        return ListSelectedRowCollection.deSerialize(this.getSelectRowsStr());
    }

    public String getSelectRowsStr() {
        // 界面自定义参数：选择了哪些行
        String selectedRowStr = (String)this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_SELECTROWS);
        // A missing or empty parameter becomes an empty JSON array, so deserialising yields no
        // selected rows instead of failing.
        if (StringUtils.isEmpty(selectedRowStr)) {
            return "[]";
        }
        return selectedRowStr;
    }

}
