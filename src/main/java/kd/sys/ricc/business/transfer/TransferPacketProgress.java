/*
 * Publishes a task's progress through the scheduler's task DAO, using the task id, progress value,
 * description and custom-data map inherited from ProgressBack. Each feedback call first writes its
 * values into custData. It then sends progress, desc and the whole map in one updateProgress call.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;

public class TransferPacketProgress extends ProgressBack {

    //处理内容名称
    private String descTypeName;

    public TransferPacketProgress(String taskId, String descTypeName) {
        super(taskId);
        this.descTypeName = descTypeName;
        // Stored here at construction, so every later update carries the task id in its custom
        // data.
        this.custData.put("taskid",this.taskId);
    }

    public void feedbackProgress(int totalSdp,int selectPacket,int completeSdp,int complete) {
        // Runs before the update below, which sends the inherited progress field.
        calculateProgress(totalSdp, completeSdp);
        this.custData.put("total",String.valueOf(totalSdp));
        this.custData.put("selectPacket",String.valueOf(selectPacket));
        this.custData.put("completesdp",String.valueOf(completeSdp));
        this.custData.put("complete",String.valueOf(complete));
        // Positional arguments fill the loaded text: with completeSdp 3, totalSdp 10 and
        // descTypeName "x", %1$s becomes 3, %2$s becomes 10 and %3$s becomes x.
        this.desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s %3$s个", "TransferPacketProgress_0", "sys-ricc-platform", new Object[0]), completeSdp, totalSdp, descTypeName);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc,custData);
    }

    public void feedbackTitle(String title){
        // A blank or null title keeps any earlier title in custData, and the update below still
        // runs with the current progress and desc.
        if(!StringUtils.isBlank(title)){
            this.custData.put("title",title);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc,custData);
    }

}
