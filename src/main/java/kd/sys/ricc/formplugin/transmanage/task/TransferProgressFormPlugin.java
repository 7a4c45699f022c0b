/*
 * Supplies the online-transfer job for a packet progress form built on
 * CommonPacketProgressFormPlugin. When checkCustParams rejects the form's parameters,
 * buildJobFormInfo returns null. Otherwise it copies all custom parameters into a new map, adds
 * the current RequestContext, and builds a job running TransferDataPacketTask, titled from the
 * resource bundle, with TransferTaskClick handling clicks.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.transfer.TransferDataPacketTask;
import kd.sys.ricc.business.transfer.TransferTaskClick;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

/**
 * 传输任务的传输进度界面：提交在线传输（或传输并同步）的后台任务
 */
public class TransferProgressFormPlugin extends CommonPacketProgressFormPlugin {

    /**
     * 构造传输任务的任务表单信息，未勾选传输任务时不提交任务
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        if (!this.checkCustParams()) {
            return null;
        }
        // Copying keeps the form's own custom parameter map unchanged when the request context is
        // put in.
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        params.put("requestcontext", RequestContext.get());
        return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("在线传输", "TransferProgressFormPlugin_0",
                "sys-ricc-platform", new Object[0]), TransferDataPacketTask.class.getName(), TransferTaskClick.class.getName(),
                this.getView(), params);
    }
}
