/*
 * Reports fast transfer progress to the scheduler's task record. feedbackProgress turns completed
 * and total packets into a percentage capped at 99 and stores the counts in custData;
 * feedbackTitle sets a title. Both write progress, desc and custData through the task DAO.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;

/**
 * 快速传输进度回显类。
 */
public class TransferPacketFastProgress extends ProgressBack {

    private String descTypeName;

    public TransferPacketFastProgress(String taskId, String descTypeName) {
        super(taskId);
        this.descTypeName = descTypeName;
        // custData carries the task ID alongside the counts and title in every update.
        custData.put("taskid", this.taskId);
    }

    public void feedbackProgress(int total, int complete, int failPacketCount) {
        this.progress = 0;
        if (total != 0) {
            // Integer percent: 1 of 3 gives 33, 3 of 3 gives 100, which the next check lowers to
            // 99; total 0 leaves 0.
            this.progress = (int) (complete * 100 / total);
        }

        if (this.progress >= 100) {
            this.progress = 99;
        }

        else if(this.progress < 0){
            this.progress = 0;
        }
        // Each call overwrites the stored counts, so custData holds only the latest packet update.
        custData.put("total", String.valueOf(total));
        custData.put("completesdp", String.valueOf(complete));
        custData.put("failPacketCount", String.valueOf(failPacketCount));
        this.desc = String.format(
            ResManager.loadKDString("已处理 %1$s/%2$s %3$s个", "TransferPacketFastProgress_0", "sys-ricc-platform"),
                complete, total, this.descTypeName);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    public void feedbackTitle(String title) {
        // A blank title keeps any earlier title while still pushing the current progress.
        if (!StringUtils.isBlank(title)) {
            custData.put("title", title);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }
}
