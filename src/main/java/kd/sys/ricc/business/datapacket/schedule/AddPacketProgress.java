/*
 * Reports progress for the add-to-packet task by storing the total and completed counts as strings
 * in the task's custom data and pushing them, with a description, to the schedule task record; the
 * getters read the counts back as integers.
 */
package kd.sys.ricc.business.datapacket.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 添加到传输包任务进度任务器
 **/
public class AddPacketProgress extends ProgressBack {

    public AddPacketProgress(String taskId) {
        super(taskId);
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        // The superclass computes the percentage. The description reads "3/10" for complete 3 and
        // total 10, and the whole state is written to the task record on every call.
        calculateProgress(total, complete);
        custData.put("total", String.valueOf(total));
        custData .put("complete", String.valueOf(complete));
        desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据",
                "AddPacketProgress_0","sys-ricc-platform"), complete, total);
        ExecutorService.getInstance().getObjectFactory().getTaskDao()
                .updateProgress(taskId, progress, desc, custData);
    }

    /**
     * 获取任务进度任务 - 本次执行的总条数
     * @return 任务进度任务 - 本次执行的总条数
     */
    public int getProgressTotalCount() {
        int result = 0;
        String total = (String) custData .get("total");
        // When no total has been stored yet, this returns 0 instead of parsing.
        if (!StringUtils.isEmpty(total)) {
            result = Integer.parseInt(total);
        }
        return result;
    }

    /**
     * 获取任务进度任务 - 本次执行的完成条数
     * @return 任务进度任务 - 本次执行的完成条数
     */
    public int getProgressCompleteCount() {
        int result = 0;
        String complete = (String) custData .get("complete");
        if (!StringUtils.isEmpty(complete)) {
            result = Integer.parseInt(complete);
        }
        return result;
    }

}
