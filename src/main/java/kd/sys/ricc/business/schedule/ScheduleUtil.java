/*
 * Static helpers for realtime scheduled jobs. They build a job and its form description from the
 * current request context and a calling view, read a task's JSON custom data, and forward progress
 * to an AddPacketProgress while tolerating null. addPacketFeedbackProgress throttles writes by the
 * size of the total. getDynamicSleepSecond supplies the growing poll interval that TaskHandler
 * uses between status checks.
 */
package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.common.util.StringUtils;

public class ScheduleUtil {

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private ScheduleUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Without a view the job keeps no app id and no parent page; with one, routing uses the view's
     * service app id.
     */
    public static JobFormInfo buildJobFormInfo(String jobName, String taskClassName, String clickClassName, IFormView view, Map<String, Object> params) {
        String routeAppId = "";
        if(view != null) {
            routeAppId = view.getFormShowParameter().getServiceAppId();
        }
        JobInfo jobInfo = ScheduleUtil.getJobInfo(jobName, taskClassName, routeAppId, params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setCanBackground(true);
        if(view!=null) {
            jobFormInfo.setParentPageId(view.getPageId());
            FormShowParameter showParams = view.getFormShowParameter();
            // This second call replaces the page id set just above, so the job ends up with the
            // view's own parent page id. The view's custom params are then added to the form
            // params.
            jobFormInfo.setParentPageId(showParams.getParentPageId());
            jobFormInfo.getParams().putAll(showParams.getCustomParams());
        }
        return jobFormInfo;
    }

    public static JobInfo getJobInfo(String jobName, String taskClassName, String serviceAppId, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        // jobName is used as the resource text and looked up in the ricc common-job resources, so
        // the job name shows in the user's language.
        jobInfo.setName(ResManager.loadKDString(jobName, "bos-ricc-common-job", "sys-ricc-platform", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs as the current user, organization and language; RequestContext.get() must
        // return a context here.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        // The app id is set only when the service app id is non-empty; otherwise the scheduler's
        // default applies.
        if (!StringUtils.isEmpty(serviceAppId)){
            jobInfo.setAppId(serviceAppId);
        }
        return jobInfo;
    }

    public static Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        // Blank or missing data yields a new empty map, so callers can read keys without a null
        // check.
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(strData, Map.class);
    }

    /**
     * Looks the task up by id first; the task must exist, since its data is read directly.
     */
    public static Map<String, Object> getTaskCustData(String taskId) {
        return getTaskCustData(ScheduleServiceHelper.queryTask(taskId));
    }


    /**
     * 更新任务进度描述，并写入日志
     *
     * @param addPacketProgress 进度对象
     * @param logger            日志
     * @param desc              描述
     */
    public static void buildAddPacketProgressDesc(AddPacketProgress addPacketProgress, Log logger, String desc) {
        // Each AddPacketProgress wrapper below does nothing, or returns 0, when the progress
        // object is null.
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.feedbackProgress(desc);
        if (logger != null) {
            logger.info(desc);
        }
    }

    /**
     * 任务的进度总数,complete/total
     */
    public static int getFeedbackProgressTotalCount(AddPacketProgress addPacketProgress) {
        if (null == addPacketProgress) {
            return 0;
        }
        return addPacketProgress.getProgressTotalCount();
    }

    /**
     * 任务的进度完成数,complete/total
     */
    public static int getFeedbackProgressCompleteCount(AddPacketProgress addPacketProgress) {
        if (null == addPacketProgress) {
            return 0;
        }
        return addPacketProgress.getProgressCompleteCount();
    }

    /**
     * 任务完成
     */
    public static void addPacketProgressComplete(AddPacketProgress addPacketProgress) {
        if (null == addPacketProgress) {
            return;
        }
        addPacketProgress.complete();
    }

    /**
     * 任务的进度框描述，feedbackProgress
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int progress, String desc, Map<String, Object> custData) {
        if (addPacketProgress == null) {
            return;
        }

        addPacketProgress.feedbackProgress(progress, desc, custData);
    }

    /**
     * 按总数与完成数反馈进度，总数较多时按间隔反馈
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress == null) {
            return;
        }

        // The final step always reports, whatever the total.
        if (total == complete) {
            addPacketProgress.feedbackProgress(total, complete);
            return;
        }

        // From 1000 items up, reports only when complete is a multiple of 100. From 11 to 999
        // items it reports only on multiples of 10, and 10 or fewer items report on every call.
        // For total 50, complete 23 writes nothing while 30 writes.
        if (total >= 1000) {
            if (complete % 100 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
                return;
            }
        } else if (total > 10 && total < 1000) {
            if (complete % 10 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
                return;
            }
        } else {
            addPacketProgress.feedbackProgress(total, complete);
        }
    }

    /**
     * Grows the interval by 30% with integer math and caps it: 500 gives 650, 845, 1098 and so on,
     * until 4074 gives 5296. From then on any input at or above max returns max, e.g. 5000. Inputs
     * below 4 never grow, since 3 * 13 / 10 is 3.
     */
    public static int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        }
        return beginSecond * 13 / 10;
    }
}
