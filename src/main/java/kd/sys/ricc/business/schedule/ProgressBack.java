/*
 * Pushes progress, a description and custom data for one scheduled task to the task store, writing
 * at once on each call. The custData map accumulates across calls, so every write carries all the
 * data set so far.
 */
package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;

public class ProgressBack {

    public String taskId;

    public int progress;

    public String desc;

    public Map<String, Object> custData = new HashMap<>();

    public ProgressBack(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Derives the percentage with calculateProgress and records total and complete as strings in
     * custData before writing; desc keeps its last value.
     */
    public void feedbackProgress(int total, int complete) {
        calculateProgress(total, complete);
        custData.put("total", String.valueOf(total));
        custData.put("complete", String.valueOf(complete));
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, custData);
    }

    /**
     * Sets progress as given, without the clamping of the total/complete form; a null data map
     * keeps the existing custom data.
     */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.desc = desc;
        if (data != null) {
            this.custData.putAll(data);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
    }

    public void feedbackProgress(String desc) {
        this.desc = desc;
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
    }

    public void feedbackProgress(int progress, String desc) {
        this.progress = progress;
        this.desc = desc;
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
    }

    /**
     * Writes only custom data; a null map writes nothing.
     */
    public void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            this.custData.putAll(data);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, custData);
        }
    }

    /**
     * A blank message is ignored. Otherwise custData gets the fail flag and message, and the
     * current progress and description are rewritten with it.
     */
    public void fail(String failMessage) {
        if (StringUtils.isBlank(failMessage)) {
            return;
        }

        if (this.custData == null) {
            this.custData = new HashMap<>(2);
        }

        this.custData.put("fail", Boolean.TRUE);
        this.custData.put("failmessage", failMessage);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, this.progress, this.desc, this.custData);
    }

    /**
     * Writes only custom data; progress stays where the last feedback left it.
     */
    public void complete() {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, custData);
    }

    /**
     * Integer percentage capped at 99, so 100 is never reported from counts. Total 250 with
     * complete 100 gives 40, and complete 250 gives 99. Total 0 gives 0, and a negative result
     * becomes 0.
     */
    public void calculateProgress(int total, int complete) {
        progress = 0;
        if (total != 0) {
            progress = complete * 100 / total;
        }
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }

    }
}
