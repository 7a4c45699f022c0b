/*
 * Runs batch packing as a background schedule job behind a progress page and turns its results
 * into UI updates. The job is built from the page's custom parameters, and progress callbacks
 * refresh the counters. On completion the page either shows a success panel or, when the task data
 * carries a failure message, opens a confirmation dialog. At that point the packet number is
 * stored in the page cache so that closedCallBack, run after the dialog closes, can delete or keep
 * that packet and report back. The parent receives either a packet number or the text discard.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTask;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * 实现"普通模式"中的批量打包打包动态标签修改
 */
public class BatchPackProgressFormPlugin extends AbstractProgressFormPlugin {
    /**
     * Keys shared between the job's custom data and the page's controls; total and complete name
     * both a data entry and a label.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String LABEL_SUCCESSALL = "successall";
    private static final String PANEL_SUCCESSS = "successpanel";
    private static final String PANEL_SYNC = "addpanel";
    private static final String PANEL_FAIL = "failedpanel";
    private static final String KEY_CURRENTROW = "currentrow";

    private static final String SAVE = "save";
    private static final String DISCARD = "discard";
    private static final String FAIL_MSG = "failmsg";
    private static final String PACKET_NUMBER = "packetNumber";
    private static final String SUCCESS_COUNT = "successCount";

    private static final String ALL_FAILED = "all_failed";
    private static final String PART_FAILED = "part_failed";
    private static final String MSG_CONFIRM_ACTION = "showConfirmMsg";

    @Override
    public JobFormInfo buildJobFormInfo() {
        // The parameters are copied into a new map, so adding the request context for the job
        // leaves the show parameter's own map unchanged.
        Map<String, Object> allParam = this.getView().getFormShowParameter().getCustomParams();
        Map<String , Object > params = new HashMap<>(allParam);
        params.put("requestcontext", RequestContext.get());
        return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "BatchPackProgressFormPlugin_0",
                "sys-ricc-platform"),
                BatchPacketTask.class.getName(), BatchPacketTaskClick.class.getName(), this.getView(),
                params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        // Until the job publishes custom data there is nothing to display.
        if (data.size() <= 0) {
            return;
        }
        Object totalVal = data.get(KEY_TOTAL);
        // total may be any type and is parsed from its text, while complete must be a String; a
        // missing value counts as zero.
        int totalCount = totalVal != null ? Integer.parseInt(totalVal.toString()) : 0;
        String completeVal = (String) data.get(KEY_COMPLETE);
        int completeCount = completeVal != null ? Integer.parseInt(completeVal) : 0;
        // 接收任务数量
        Label totalLabel = getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(totalCount));
        // 完成任务数量
        Label completeLabel = getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(completeCount));
        // 当前任务
        Label currentrowLabel = getControl(KEY_CURRENTROW);
        // The current row is the item after those completed, capped at the total: with 5 total and
        // 2 complete it shows 3, and with 5 complete it shows 5 rather than 6.
        int currentrowCount = completeCount + 1;
        if (currentrowCount > totalCount) {
            currentrowCount = totalCount;
        }
        currentrowLabel.setText(String.valueOf(currentrowCount));
        // Once every item is done, the title switches to the task description.
        if (totalCount == completeCount) {
            Label titleLabel = getControl("title");
            titleLabel.setText(taskInfo.getDesc());
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);

        // 异常信息
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // A failed task shows its reason only if one is set, then stops without the success
            // panel or the confirmation dialog.
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
            stopBar();
            return;
        }else{
            // 打包不完整信息
            String failMessage = (String) taskData.get(FAIL_MSG);
            if ((failMessage != null) && StringUtils.isNotBlank(failMessage)) {
                // These casts require the job to store total and successCount as Integer values.
                int total = (int)taskData.get(KEY_TOTAL);
                int successCount = (int)taskData.get(SUCCESS_COUNT);
                String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
                Object logId = taskData.get("logId");
                // Cached for closedCallBack, which reads it after the confirmation dialog closes.
                this.getPageCache().put(PACKET_NUMBER, packetNumber);
                // 全部打包失败
                if (successCount <= 0) {
                    String msg = ResManager.loadKDString("批量打包任务执行全部失败，异常信息如下：", "BatchPackProgressFormPlugin_1",
                            "sys-ricc-platform");
                    showExportConfirmForm(this.getView(), logId, ALL_FAILED, msg);
                } else {
                    // 部分打包失败

                    String msg = String.format(ResManager.loadKDString("传输包%1$s部分配置项打包失败（成功%2$d项，失败%3$d项），是否保留当前传输包？点击详情查看失败原因",
                        "BatchPackProgressFormPlugin_2", "sys-ricc-platform"), packetNumber, successCount, (total - successCount));
                    showExportConfirmForm(this.getView(), logId, PART_FAILED, msg);
                }
                e.setProgress(100);
                stopBar();
                return;

            }
        }




        // 完成任务修改成功数量
        Label success = getControl(LABEL_SUCCESSALL);
        success.setText("" + taskData.get("complete"));
        this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_SUCCESSS });
        this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_SYNC, PANEL_FAIL });
        Map<String, Object> notHidden = new HashMap<String, Object>(1);
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
        String newName = ResManager.loadKDString("关闭", "BatchPackProgressFormPlugin_3", "sys-ricc-platform");
        modifyControlName("btncancel", newName);
        e.setProgress(100);
        stopBar();
        // 清理缓存，删除当前页面
        getCurrentAppCache().remove(getCurrentAppCacheKey());
        getPageCache().put(PACKET_NUMBER, String.valueOf(taskData.get(PACKET_NUMBER)));
        // On success the parent receives the packet number directly, the same value the save
        // choice returns later.
        this.getView().returnDataToParent(String.valueOf(taskData.get(PACKET_NUMBER)));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBack) {
        super.closedCallBack(callBack);
        String callBackId = callBack.getActionId();
        String packetNumber = this.getPageCache().get(PACKET_NUMBER);
        // 批量打包任务出现错误弹出的确认框点击返回保存监听
        if (MSG_CONFIRM_ACTION.equals(callBackId)) {
            // Without a cached packet number, nothing is deleted or returned and this page stays
            // open.
            if (StringUtils.isEmpty(packetNumber)) {
                return;
            }
            String result = (String) callBack.getReturnData();
            // The reply is matched by substring, so an encoded value such as discard@P001@root
            // still counts. Discard is tested before save, and a null reply returns nothing but
            // still closes the page.
            if (result != null && result.contains(DISCARD)) {
                // Discarding deletes every ricc_datapacket record whose number equals the cached
                // packet number.
                DeleteServiceHelper.delete("ricc_datapacket",
                        new QFilter("number", "=", packetNumber).toArray());
                this.getView().returnDataToParent(DISCARD);
            } else if (result != null && result.contains(SAVE)) {
                // 返回页面该未打包的传输包
                this.getView().returnDataToParent(packetNumber);
            }
            this.getView().close();
        }
    }


    /**
     * 打开错误其他信息弹出框
     */
    private void showExportConfirmForm(IFormView view, Object logId, String failKey, String msg) {
        // Opens ricc_onekeypackconfirm modally with the failure kind, message and log id; closing
        // it triggers closedCallBack under the showConfirmMsg action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_onekeypackconfirm");
        showParameter.setCustomParam("failKey", failKey);
        showParameter.setCustomParam("msg", msg);
        showParameter.setCustomParam("logId", logId);
        showParameter.setAppId("ricc");
        showParameter.setCloseCallBack(new CloseCallBack(this, MSG_CONFIRM_ACTION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


}
