/*
 * Client-side handler for the batch pack job: it opens the progress form, then on completion
 * chooses what to show from the job's custom data. A failed job shows its reason and closes the
 * view; data with failmsg opens a modal confirmation form tagged all_failed or part_failed;
 * otherwise a success notification appears. The scheduler task is deleted on the last two paths.
 * When the confirmation form closes, its returned string is parsed for packet number and root page
 * id, and either the packet is deleted or a completion notice is shown.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;

/**
 * 批量打包任务的进度展示与结果处理
 */

public class BatchPacketTaskClick extends AbstractProgressTaskClick implements ICloseCallBack {

    private static final String FAIL_MSG = "failmsg";
    private static final String PACKET_NUMBER = "packetNumber";
    private static final String TOTAL = "total";
    private static final String SUCCESS_COUNT = "successCount";
    private static final String PART_FAILED = "part_failed";
    private static final String ALL_FAILED = "all_failed";
    private static final String SAVE = "save";
    private static final String DISCARD = "discard";
    private static final String MSG_CONFIRM_ACTION = "showConfirmMsg";
    /**
     * Display duration passed with the success notification.
     */
    private static final int NOTIFI_TIME = 5000;

    @Override
    public void showProgress() {
        if (!this.isExistProgressForm()) {
            IFormView view = this.getShowFormView();
            if (view != null) {
                // The progress form's page id is remembered after showing it.
                FormShowParameter showParameter = this.getFormShowParameter("ricc_onekeypack");
                view.showForm(showParameter);
                this.setProgressPageId(showParameter.getPageId());
            } else {
                this.getMainView().showMessage(ResManager.loadKDString("启动批量打包任务的界面已关闭，无法再打开添加传输包进度界面", "BatchPacketTaskClick_0", "sys-ricc-platform"));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = this.getShowFormView();
        // If the launching view is gone, nothing is shown and the task is not deleted.
        if (view == null) {
            return;
        }
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // Status is compared case-insensitively.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // 任务失败时显示失败原因并关闭界面
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
            }
            view.close();
            return;
        } else {
            String failMessage = (String) taskData.get(FAIL_MSG);
            // 执行成功但存在失败项，显示详情确认界面
            if (failMessage != null && StringUtils.isNotBlank(failMessage)) {
                int successCount = (Integer) taskData.get(SUCCESS_COUNT);
                int total = (Integer) taskData.get(TOTAL);
                String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
                Object logId = taskData.get("logId");
                // A success count of zero means every item failed; with total 6 and 4 successes,
                // the message reports 4 succeeded and 2 failed.
                if (successCount <= 0) {
                    String msg = ResManager.loadKDString("批量打包任务执行全部失败，异常信息如下：", "BatchPacketTaskClick_1", "sys-ricc-platform");
                    showExportDetailForm(view, logId, ALL_FAILED, msg, packetNumber);
                } else {
                    String msg = String.format(ResManager.loadKDString("传输包%1$s部分配置项打包失败（成功%2$d项，失败%3$d项），是否保留当前传输包？点击详情查看失败原因", "BatchPacketTaskClick_2", "sys-ricc-platform"), packetNumber, successCount, total - successCount);
                    showExportDetailForm(view, logId, PART_FAILED, msg, packetNumber);
                }
                return;
            }
        }
        // Reached only when the job did not fail and no failmsg was reported.
        int total = (Integer) taskData.get(TOTAL);
        String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
        view.showSuccessNotification(String.format(ResManager.loadKDString("%d项配置打包全部成功！传输包编码：%s", "BatchPacketTaskClick_3", "sys-ricc-platform"), total, packetNumber), NOTIFI_TIME);
        TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
    }

    // 通过回调获取到当前的packetNumber,
    private String getPacketNumber(String callBackId) {
        // The callback string is split on "@" and needs at least three parts; the second is the
        // packet number, so "x@P1@r1" gives "P1".
        if (StringUtils.isEmpty(callBackId)) {
            return null;
        }
        String packetNumber = null;
        String[] splits = callBackId.split("@");
        if (splits.length >= 3) {
            packetNumber = splits[1];
        }
        return packetNumber;
    }

    // 通过回调获取到当前的rootPageId,
    private String getRootPageId(String callBackId) {
        // Same split rule; the third part is the root page id, so "x@P1@r1" gives "r1".
        if (StringUtils.isEmpty(callBackId)) {
            return null;
        }
        String rootPageId = null;
        String[] splits = callBackId.split("@");
        if (splits.length >= 3) {
            rootPageId = splits[2];
        }
        return rootPageId;
    }

    private void showExportDetailForm(IFormView view, Object logId, String failKey, String msg, String packetNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_onekeypackconfirm");
        showParameter.setCustomParam("failKey", failKey);
        showParameter.setCustomParam("msg", msg);
        showParameter.setCustomParam("logId", logId);
        showParameter.setCustomParam("packetNumber", packetNumber);
        // The action id set here is what closedCallBack matches before acting.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), MSG_CONFIRM_ACTION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
        // 删除调度表任务
        TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBack) {
        String callBackId = callBack.getActionId();
        Object returnData = callBack.getReturnData();
        // Closing the confirmation form without return data does nothing.
        if (returnData == null) {
            return;
        }

        String result = (String) returnData;
        String packetNumber = getPacketNumber(result);
        String rootPageId = getRootPageId(result);
        if (MSG_CONFIRM_ACTION.equals(callBackId)) {
            if (StringUtils.isEmpty(packetNumber)) {
                return;
            }
            IFormView view = SessionManager.getCurrent().getView(rootPageId);
            // Discard is checked before save, so a returned string containing both words deletes
            // the packet.
            if (result.contains(DISCARD)) {
                //删除传输包
                DeleteServiceHelper.delete("ricc_datapacket", new QFilter("number", "=", packetNumber).toArray());
                if (view != null) {
                    view.showTipNotification(ResManager.loadKDString("批量打包任务结果已丢弃", "BatchPacketTaskClick_4", "sys-ricc-platform"));
                }
            } else if (result.contains(SAVE)) {
                // 保留传输包，仅提示完成
                if (view != null) {
                    view.showSuccessNotification(String.format(ResManager.loadKDString("批量打包任务已完成,编码：%s", "BatchPacketTaskClick_5", "sys-ricc-platform"), packetNumber));
                }
            }
        }
    }
}
