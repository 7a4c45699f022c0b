/*
 * Supplies the job for a packet progress form whose shared behaviour is in
 * CommonPacketProgressFormPlugin. When checkCustParams fails, buildJobFormInfo returns null.
 * Otherwise it copies every custom parameter of the form, adds the current request context, and
 * builds a job that runs SyncDataPacketTask with TransferTaskClick as its click handler.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.business.transfer.TransferTaskClick;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

/**
 * 传输包同步进度界面：提交同步传输包的后台任务
 */
public class SyncDataProgressFormPlugin extends CommonPacketProgressFormPlugin {

    /**
     * 构造同步传输包的任务表单信息，未勾选传输包时不提交任务
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        if (!this.checkCustParams()) {
            return null;
        }
        // The custom parameters go into a new HashMap, so adding the request context does not
        // change the show parameter's own map.
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        // The caller's request context is carried in the job parameters under "requestcontext".
        params.put("requestcontext", RequestContext.get());
        return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("同步传输包", "SyncDataProgressFormPlugin_0",
                "sys-ricc-platform", new Object[0]), SyncDataPacketTask.class.getName(), TransferTaskClick.class.getName(),
                this.getView(), params);
    }
}
