/*
 * Works through a list of configuration items, turning each into a parameter map, dispatching a
 * scheduled "add to packet" job for it and blocking until that job ends. One instance is meant to
 * be shared: call() pulls items from the front of a shared list under a lock, so several threads
 * running call() on the same instance each get different items. Each item's outcome goes through
 * feedOnceProgress, which updates the completion and success counters and reports to the shared
 * AddPacketProgress, while failure text collects in one shared LogRecorder. For Excel imports a
 * form view is built and loaded first so its page id can travel as the parent page.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.impt.ImportParamAdapter;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.StringUtils;

public class BatchPackTaskHandler implements Callable<Object> {

    /**
     * Working queue copied from the JSON array; items are taken from index 0, so they are
     * processed in array order.
     */
    private final CopyOnWriteArrayList<JSONObject> configItems;
    private final AddPacketProgress allProgress;
    private boolean done;

    private final JSONObject packet;

    private AtomicInteger completeCount;
    private AtomicInteger successCount;

    /**
     * Fixed at construction, before any item is removed, so it stays the denominator of every
     * progress report.
     */
    private final int total;

    /**
     * Guards the empty check and the removal as one step, so two threads cannot both see the last
     * item and then both try to remove it.
     */
    private final Object lock = new Object();
    /**
     * Shared by every thread running call(); item names prefix each entry so mixed-order messages
     * remain attributable.
     */
    private LogRecorder errMsg = new LogRecorder();

    public BatchPackTaskHandler(JSONArray configItems, AddPacketProgress allProgress, JSONObject packet) {
        this.configItems = new CopyOnWriteArrayList<>(configItems.toJavaList(JSONObject.class));
        this.allProgress = allProgress;
        this.packet = packet;
        this.total = configItems.size();
    }

    /**
     * 反馈一次完成进度
     */
    public void feedOnceProgress(boolean success) {
        // The success count is raised before the completion count, so a report showing the last
        // completion already includes its success; with total 4, the third item reports
        // feedbackProgress(4, 3).
        if (success) {
            getSuccessCount().incrementAndGet();
        }
        allProgress.feedbackProgress(total, getCompleteCount().addAndGet(1));
    }

    @Override
    public Object call() {
        // Ends when this thread drained the list or another thread has already set the done flag.
        while (!isDone()) {
            JSONObject config = null;
            synchronized (lock) {
                if (configItems.isEmpty()) {
                    // 集合里取完，则完成
                    setDone(true);
                    return null;
                }
                config = configItems.remove(0);
            }
            if (config == null) {
                // 继续下一轮循环
                continue;
            }
            String importType = config.getString("importtype");
            config.getString("pageenterparam");
            Map<String, Object> params = new HashMap<>(4);
            params.put("seq", config.get("seq"));
            params.put("guideId", config.get("id"));
            params.put("formId", config.getString("formid"));
            String pageType = config.getString("pagetype");
            // A "custom" page type is replaced by the concrete page named in custompage.
            if ("custom".equals(pageType)) {
                pageType = config.getString("custompage");
            }
            params.put("pagetype", pageType);
            params.put("filters", config.get("filters"));
            params.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
            params.put("selectedPacket", packet);
            params.put("importtype", importType);
            params.put("packmode", PackMode.ONE_KEY_PACK.getValue());
            String appId = FormMetadataCache.getFormAppId(config.getString("formid"));
            params.put("appId", appId);
            // A null result means the item succeeded; any non-null recorder carries its error
            // messages.
            LogRecorder result = null;
            try {
                FormView view = (FormView) createFormView(config.getString("formid"), pageType, importType);
                if (view != null) {
                    params.put("parentPageId", view.getPageId());
                }
                result = excuteAddDataPacketTask(params, view);
            } catch (Exception e) {
                result = new LogRecorder().append(e.getMessage(), e);
            }
            if (result != null) {
                getErrMsg().append(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s", "BatchPackTaskHandler_0", "sys-ricc-platform"), config.getString("name"), result.getMessageStr()));
                // Developer detail is appended only when present, so the user-facing and developer
                // logs may hold different numbers of entries.
                if (!StringUtils.isEmpty(result.getDevMessageStr())) {
                    getErrMsg().appendDev(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s", "BatchPackTaskHandler_0", "sys-ricc-platform"), config.getString("name"), result.getDevMessageStr()));
                }
                feedOnceProgress(false);
            } else {
                feedOnceProgress(true);
            }
        }
        return null;
    }

    public AtomicInteger getCompleteCount() {
        if (this.completeCount == null) {
            this.completeCount = new AtomicInteger(0);
        }
        return completeCount;
    }

    private void setCompleteCount(AtomicInteger completeCount) {
        this.completeCount = completeCount;
    }

    public AtomicInteger getSuccessCount() {
        if (this.successCount == null) {
            this.successCount = new AtomicInteger(0);
        }
        return successCount;
    }

    public int getTotal() {
        return total;
    }

    public LogRecorder getErrMsg() {
        return errMsg;
    }

    public void setSuccessCount(AtomicInteger successCount) {
        this.successCount = successCount;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Builds a job with AddDataPacketTask as the task and AddTaskClick as its click class,
     * dispatches it and waits through TaskHandler.wait2End before querying its final state. A
     * scheduler failure reason is recorded first, but a "failmessage" entry in the task data
     * replaces it.
     */
    private static LogRecorder excuteAddDataPacketTask(Map<String, Object> param, FormView view) {
        LogRecorder logRecorder = null;
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "BatchPackTaskHandler_1", "sys-ricc-platform"), AddDataPacketTask.class.getName(), AddTaskClick.class.getName(), view, param);
        jobFormInfo.getJobInfo().setAppId("ricc");
        // 分发任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 等待任务完成
        TaskHandler taskHandler = new TaskHandler(taskId, null);
        taskHandler.wait2End();
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo.isFailure()) {
            logRecorder = new LogRecorder().append(taskInfo.getFailureReason());
        }
        // Missing task data is parsed as an empty JSON object, so the failmessage lookup simply
        // finds nothing.
        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData() == null ? "{}" : taskInfo.getData(), Map.class);
        if (data != null) {
            Object failMessage = data.get("failmessage");
            if (failMessage != null) {
                try {
                    logRecorder = SerializationUtils.fromJsonString((String) failMessage, LogRecorder.class);
                } catch (Exception e) {
                    // If failmessage is not a serialized LogRecorder, its raw text is kept as the
                    // message together with the parse exception.
                    logRecorder = new LogRecorder().append((String) failMessage, e);
                }
            }
        }
        return logRecorder;
    }

    /**
     * Only Excel imports get a view; for other import types null is returned and call() leaves
     * parentPageId out of the parameters.
     */
    private static IFormView createFormView(String formId, String pageType, String importType) {
        if (!"excel".equals(importType)) {
            return null;
        }
        FormShowParameter showParameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
        invokeFormServiceMethod(formId, showParameter);
        // The view is looked up by the page id that the form service has just loaded in the
        // current session.
        return SessionManager.getCurrent().getViewNoPlugin(showParameter.getPageId());
    }

    private static void invokeFormServiceMethod(String formId, FormShowParameter parameter) {
        // The form config must exist before the form service is asked to run the page's loadData
        // action; the view is fetched only after both.
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction", new Object[]{parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
    }
}
