/*
 * Drives a configuration-check bill form that validates and launches a scheduled check task, polls
 * its progress, terminates it and clears the test packets it produced. For execute,
 * beforeDoOperation validates the entry order. Then afterDoOperation dispatches a ConfigCheckTask
 * job and saves the task id and status "running" on the bill. afterBindData reads the stored
 * status to toggle the progress bar, the buttons and editability. The progress bar calls back into
 * onProgress, which queries the scheduler by the stored task id and refreshes the view. Suspension
 * sets the taskstatus field and puts a per-bill flag in the ricc app cache.
 */
package kd.sys.ricc.formplugin.check;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.configitem.check.ConfigCheckTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 配置项检查单据form插件
 * 执行/终止任务都在这里进行
 * 注册进度条监听，用于显示任务进度
 * 控制界面可编辑性
 */
public class ConfigCheckBillFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(ConfigCheckBillFormPlugin.class);
    private static final String EXCUTE = "excute";
    private static final String CLEARDATA = "cleardata";
    private static final String TERMINATE = "terminate";
    private static final String PROGRESSDESC = "progressdesc";
    private static final String PRO_GRESS_BAR = "progressbarap";
    private static final String CHECKITEM_ENTRY = "checkitem_entry";
    /**
     * This is 300000 ms, compared against the time elapsed since the task was dispatched.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    private static final String REFRESH = "refresh";

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ProgressBar progressbar = this.getControl(PRO_GRESS_BAR);
        // The form registers itself so that onProgress is called while the bar is started.
        progressbar.addProgressListener(this);
    }

    /**
     * 控制任务状态相关的进度条的显示与隐藏
     * 以及是否允许编辑检查项
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String taskId = (String) this.getModel().getValue("taskid");
        // taskInfo is read only in the branches below that show progress.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        ProgressBar bar = this.getView().getControl(PRO_GRESS_BAR);
        String taskStatus = (String) this.getModel().getValue("taskstatus");
        switch (taskStatus) {
            case "wait":
                /*
                 * wait:等待 终止、清空测试数据按钮均不可用
                 * 同时隐藏进度条和进度说明
                 */
                this.getView().setVisible(Boolean.FALSE, PRO_GRESS_BAR, PROGRESSDESC);
                this.getView().setEnable(Boolean.FALSE, TERMINATE, CLEARDATA);
                break;
            // A running task starts the bar so that onProgress polling begins. Only terminate
            // stays usable, and the form is locked.
            case "running":
                bar.start();
                bar.setPercent(taskInfo.getProgress());
                lockFormData();
                this.getView().setEnable(Boolean.FALSE, EXCUTE, CLEARDATA);
                this.getView().setEnable(Boolean.TRUE, TERMINATE);
                this.getView().setVisible(Boolean.TRUE, PRO_GRESS_BAR, PROGRESSDESC);
                break;
            // These finished states stop polling and show the last reported percent. Only clearing
            // test data stays enabled.
            case "complete":
            case "suspend":
            case "error":
                lockFormData();
                bar.stop();
                bar.setPercent(taskInfo.getProgress());
                this.getView().setEnable(Boolean.FALSE, EXCUTE, TERMINATE);
                this.getView().setEnable(Boolean.TRUE, CLEARDATA);
                this.getView().setVisible(Boolean.TRUE, PRO_GRESS_BAR, PROGRESSDESC);
            // Falling into default after the shared branch above only breaks.
            default:
                break;
        }
    }

    /**
     * 使表单不可编辑
     */
    private void lockFormData() {
        // This covers the header fields, the entry grid and the entry toolbar buttons.
        this.getView().setEnable(Boolean.FALSE, "billno", "name", "checkconfigs", "checkitem_entry", "newentry", "deleteentry",
                "moveentryup", "moveentrydown");
    }

    /**
     * The progress bar calls this on each poll while it is started. The value set on progressEvent
     * is what the bar displays.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String taskId = (String) getModel().getValue("taskid");
        ProgressBar bar = this.getView().getControl(PRO_GRESS_BAR);
        // With no task id stored, nothing is reported and the bar's progress is left unchanged.
        if (StringUtils.isNotEmpty(taskId)) {
            TaskInfo initTask = ScheduleServiceHelper.queryTask(taskId);
            if (initTask != null) {
                String taskStatus = initTask.getStatus();
                //任务分发后长时间仍处于计划状态未执行，视为超时并中止
                if (StringUtils.equals("SCHEDULED", taskStatus)) {
                    long dispatchTime = initTask.getDispachTime();
                    boolean isTimeOut = System.currentTimeMillis() - dispatchTime > FIVE_MINUTES;
                    if (isTimeOut) {
                        // The task is marked suspended, the bar is stopped so polling ends, and
                        // progress is reported as 0.
                        setSuspend();
                        bar.stop();
                        this.getView().showErrorNotification(ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。",
                                "ConfigCheckBillFormPlugin_0", "sys-ricc-platform"));
                        progressEvent.setProgress(0);
                    }
                } else if (initTask.isTaskEnd()) {
                    bar.stop();
                    progressEvent.setProgress(initTask.getProgress());
                    this.getView().invokeOperation(REFRESH);
                } else {
                    // While still running, each poll reports the current progress and refreshes
                    // the view.
                    progressEvent.setProgress(initTask.getProgress());
                    this.getView().invokeOperation(REFRESH);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only execute is validated. Cancelling here stops the operation, so afterDoOperation's
        // success branch never dispatches a task.
        if (StringUtils.equals(opKey, EXCUTE)) {
            boolean success = this.validateBeforeExecute();
            if (!success) {
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 校验单据已保存，且分录中数据同步检查项之前必须存在数据包检查项，否则不允许执行
     */
    private boolean validateBeforeExecute() {
        long pk = (Long) this.getModel().getDataEntity().getPkValue();
        // A primary key of 0 means a new bill that has not been saved yet.
        if (pk == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存任务单据", "ConfigCheckBillFormPlugin_1", "sys-ricc-platform"));
            return false;
        } else {
            DynamicObjectCollection checkItemEntrys = this.getModel().getEntryEntity(CHECKITEM_ENTRY);
            // An empty entry list has no ordering to violate, so it passes.
            if (checkItemEntrys.isEmpty()) {
                return true;
            } else {
                String packCheckItemNum = "data_packet_check";
                String syncCheckItemNum = "data_sync_check";
                boolean hasPack = false;
                // Rows are scanned in entry order, and hasPack stays true once a packet check is
                // seen. Rows without a check item are skipped. For example, [sync, packet] is
                // rejected at the first row, while [packet, sync] passes.
                for (DynamicObject checkItemEntry : checkItemEntrys) {
                    DynamicObject checkItem = checkItemEntry.getDynamicObject("task_checkitems");
                    if (checkItem == null) {
                        continue;
                    }
                    hasPack = hasPack || packCheckItemNum.equals(checkItem.getString("number"));
                    if (!hasPack && syncCheckItemNum.equals(checkItem.getString("number"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("检查项中，同步环节之前必须存在打包环节，请调整检查项后再试。", "ConfigCheckBillFormPlugin_2", "sys-ricc-platform"));
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Each branch acts only when the operation itself succeeded.
        if (StringUtils.equals(opKey, TERMINATE)) {
            if (args.getOperationResult().isSuccess()) {
                setSuspend();
                //回写状态为中止状态
            }
        } else if (StringUtils.equals(opKey, EXCUTE)) {
            if (args.getOperationResult().isSuccess()) {
                executeCheckTask();
            }
        } else if (StringUtils.equals(opKey, CLEARDATA)) {
            if (args.getOperationResult().isSuccess()) {
                clearTestData();//清空测试数据
            }
        }
    }

    /**
     * 清空该检查单关联的传输包信息：名称为 taskno + %
     * 步骤
     * 1、查询传输包信息表：名称起始字符为 taskno 的传输包信息
     * 2、按照以下顺序删除：
     * 2.1 删除日志
     * 2.2 删除传输包
     */
    private void clearTestData() {
        String taskNo = (String) getModel().getValue("billno");
        // This matches every packet whose name starts with the bill number. For bill "CK001" it
        // matches "CK001-1" and also "CK0010".
        QFilter filter = new QFilter("name", "like", taskNo + "%");
        List<Object> packetIds = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket",
                filter.toArray(), null, -1);
        // With nothing matched, it returns before opening a transaction.
        if (packetIds.isEmpty()) {
            return;
        }
        logger.info(String.format("检查任务号：%1$s, 本次准备清空的传输包id：[%2$s]", taskNo, packetIds));
        // The deletes run in their own new transaction. Logs are removed before the packets they
        // reference through packet.id. On failure, rollback is marked and the exception is
        // rethrown to the caller.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("ricc_log", new QFilter("packet.id",
                        "in", packetIds).toArray());
                DeleteServiceHelper.delete("ricc_datapacket", new QFilter("id",
                        "in", packetIds).toArray());
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }
    }

    private void executeCheckTask() {
        //1、新建调度任务,并分发任务，获取任务id存储到任务单据
        Map<String, Object> param = new HashMap<>(2);
        // The job receives the bill's primary key under "checkbillid".
        param.put("checkbillid", this.getModel().getDataEntity().getPkValue());
        String jobName = ResManager.loadKDString("配置项检查任务", "ConfigCheckBillFormPlugin_3", "sys-ricc-platform");
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(jobName, ConfigCheckTask.class.getName(), "",
                this.getView(), param);
        // The returned task id is what afterBindData and onProgress later query.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());//分发任务
        //2、记录任务id到当前单据,并存储当前任务执行状态为：正在执行
        Object pk = this.getModel().getDataEntity().getPkValue();
        // The bill is reloaded and saved directly, so "running" is persisted before the refresh
        // below. After the refresh, afterBindData takes its running branch.
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(pk, "ricc_config_checktask");
        taskBill.set("taskid", taskId);
        taskBill.set("taskstatus", "running");
        SaveServiceHelper.save(new DynamicObject[]{taskBill});
        //显示任务开始执行提示
        this.getView().showSuccessNotification(ResManager.loadKDString("检查任务开始执行,请点击刷新按钮查看进度。"
                , "ConfigCheckBillFormPlugin_4", "sys-ricc-platform"));
        ProgressBar bar = this.getView().getControl(PRO_GRESS_BAR);
        // Starting the bar begins onProgress polling.
        bar.start();
        //锁定检查项和状态,不可编辑
        this.getView().setEnable(Boolean.FALSE, CHECKITEM_ENTRY, "moveentryup", "moveentrydown", EXCUTE, CLEARDATA);
        //刷新视图
        this.getView().invokeOperation(REFRESH);
    }

    /**
     * 设置任务为中止状态
     */
    private void setSuspend() {
        // The flag is keyed per bill, so primary key 123 gives "ITEMCHECK_SUSPEND_123".
        String suspendKey = "ITEMCHECK_SUSPEND_" + getModel().getDataEntity().getPkValue();
        AppCache.get("ricc").put(suspendKey, "true");
        // Only the model field is set; this method does not save the bill itself.
        this.getModel().setValue("taskstatus", "suspend");//设置任务状态为中止
    }
}
