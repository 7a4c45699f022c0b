/*
 * Deploys an uploaded metadata packet into a chosen business cloud on the target environment, as
 * the import side of a sub data packet. importPacket runs a chain of guards: a production
 * environment, missing import permission, a blank cloud number or an unknown cloud each end the
 * call early with a message. Otherwise it builds a realtime job around the packet's temporary
 * download URL and the cloud id, and dispatches it. It then waits for the job and forwards its
 * progress to the packet's progress tracker. Finally it parses the job's returned data into
 * success flags and summary messages, using either the old or the new result format.
 */
package kd.sys.ricc.business.datapacket.core.impl.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

public class MetaDataDeployImpl implements ISubDataPacket {

    /**
     * Shared by all instances; records the raw job result and parsing notes.
     */
    private static final Log logger = LogFactory.getLog(MetaDataDeployImpl.class);
    /**
     * Entity name queried to turn a cloud number into the target cloud's id.
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // Export has no behaviour here and returns null instead of an output object.
        return null;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Checked first, so a production environment is refused before any permission lookup or
        // job dispatch happens.
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据",
                "MetaDataDeployImpl_0", "sys-ricc-platform");
            sdpOutputParams.append(errorMsg);
            return sdpOutputParams;
        }

        // 检查导入权限
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devportal_bizapplist",
            "4730fc9f000003ae");
        // Each failed guard appends its message and returns at once; the success flag is left as
        // the output object set it.
        if (!isHasPermisson) {
            sdpOutputParams.append(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。",
                "MetaDataDeployImpl_1", "sys-ricc-platform"));
            return sdpOutputParams;
        }

        // The packet parameters must hold fileUrl, fileName and a custparam map; custparam itself
        // is dereferenced without a null check.
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam()
            .get("custparam");
        String cloudNumber = (String) custParam.get("cloudNumber");

        // A blank or null number stops here, before the cache lookup.
        if (StringUtils.isEmpty(cloudNumber)) {
            sdpOutputParams.append(ResManager.loadKDString("元数据传输包异常，无法获取元数据包需要部署到的业务云。",
                "MetaDataDeployImpl_2", "sys-ricc-platform"));
            return sdpOutputParams;
        }

        // 根据目标环境业务云number获取目标环境业务云id
        QFilter qFilter = new QFilter("number", "=", cloudNumber);
        // Looked up from cache by number; the cloud must already exist on this environment for the
        // import to go on.
        DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(
            BOS_DEVPORTAL_BIZCLOUD, qFilter.toArray());

        // The message repeats cloudNumber twice because the template uses two positional slots,
        // %1$s and %2$s.
        if (selectCloudObject == null) {
            sdpOutputParams.append(String.format(ResManager.loadKDString(
                "元数据传输包异常，通过云编码：%1$s 无法获取目标系统业务云信息，请确认是否存在该编码的业务云，如不存在请先在目标环境创建编码为：%2$s 的业务云，然后再次执行同步。",
                "MetaDataDeployImpl_3", "sys-ricc-platform"), cloudNumber, cloudNumber));
            return sdpOutputParams;
        }

        String selectCloudId = selectCloudObject.getString("id");

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Converts the stored file URL into a temporary one with a lifetime argument of 5*60*60 =
        // 18000, so the job can download the packet.
        String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 5 * 60 * 60);
        String urlName = (String) sdpInputParams.getParam().get("fileName");

        // The job expects urlarr as a JSON array of single-entry objects mapping file name to URL,
        // for example [{"pkg.zip":"<temp url>"}].
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(urlName, tempFileUrl);
        jsonArr.add(jsonObj);
        String urlArr = jsonArr.toJSONString();

        // Only two keys are passed, so an initial capacity of 8 avoids rehashing.
        Map<String, Object> params = new HashMap<>(8);
        params.put("urlarr", urlArr);
        params.put("bizcloudid", selectCloudId);

        // dispatch returns the task id that the progress handler and the later status query both
        // use.
        JobFormInfo jobFormInfo = buildJobFormInfo(params);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

        //类似数据包的方式，获取导入后进度
        new TaskHandler(taskId, new TaskIf() {

            // Called on each task update; the feedback is passed to the packet's AddPacketProgress
            // so the caller sees import progress.
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // Progress of 10 or more is lowered by 10 before it is reported, e.g. 55 becomes
                // 45, while 7 stays 7.
                ScheduleUtil
                    .addPacketFeedbackProgress(addPacketProgress,
                        taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 10 : taskInfo.getProgress(),
                        taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();

        // Queried again after wait2End returns, so status, failure reason and data reflect the
        // finished task.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A failed task only yields its failure reason; its data is not parsed.
        if ("FAILED".equalsIgnoreCase(taskInfo.getStatus())) {
            sdpOutputParams.append(taskInfo.getFailureReason());
            return sdpOutputParams;
        } else {
            // 日志返回
            String taskData = taskInfo.getData();
            // With blank task data nothing is parsed and the output is returned unchanged.
            if (!StringUtils.isBlank(taskData)) {
                logger.info("元数据导入返回数据：{}", taskData);

                // The system property dev.appinstall.mode picks the result format; when it is
                // unset the default "old" selects the pre-6.0 parser.
                if (StringUtils.equals("old", System.getProperty("dev.appinstall.mode", "old"))) {
                    logger.info("元数据导入返回参数解析走6.0以前的逻辑处理");
                    oldImportReturnDataParse(taskData, sdpOutputParams);
                } else {
                    logger.info("元数据导入返回参数解析走6.0新版逻辑处理");
                    newImportReturnDataParse(taskData, sdpOutputParams);
                }
            }
        }

        return sdpOutputParams;
    }

    /**
     * 6.0新版日志
     *
     * @param taskData
     * @param sdpOutputParams
     */
    private void newImportReturnDataParse(String taskData, SdpOutputParams sdpOutputParams) {
        // Expects success as a string; Boolean.parseBoolean treats null or anything but "true"
        // (ignoring case) as false.
        Map<String, Object> data = SerializationUtils.fromJsonString(taskData, Map.class);

        boolean isSuccess = Boolean.parseBoolean((String) data.get("success"));
        if (isSuccess) {
            sdpOutputParams.setSuccess(true);

            // detail is turned back into a string and parsed again, so it may arrive either as
            // JSON text or as an already parsed structure.
            List<Map<String, Object>> deployResultList = SerializationUtils
                .fromJsonString(data.get("detail").toString(), List.class);

            // Collects counts and messages across the whole result tree, nested sub-results
            // included.
            DeployResult deployResult = new DeployResult();
            parseDeployResult(deployResultList, deployResult);

            // Any error turns the overall result into a failure even though the task itself
            // reported success.
            if (deployResult.error > 0) {
                sdpOutputParams.setSuccess(false);
                // For example total 3 and error 1 gives success 2, formatted as 3 files, 2
                // succeeded, 1 failed, plus the collected messages.
                int success = deployResult.total - deployResult.error;
                String msgTpl = ResManager.loadKDString(
                    "总共%1$d个文件，成功%2$d个，失败%3$d个，详细失败日志：%4$s",
                    "MetaDataDeployImpl_4", "sys-ricc-platform");
                String errorMsg = String
                    .format(msgTpl, deployResult.total, success, deployResult.error, deployResult.msg.toString());

                sdpOutputParams.append(errorMsg);
            } else {
                // With no errors only the total count is reported; warnings gathered in msg are
                // not shown.
                String msgTpl = ResManager.loadKDString("成功%d个文件", "MetaDataDeployImpl_5",
                    "sys-ricc-platform");
                String errorMsg = String.format(msgTpl, deployResult.total);

                sdpOutputParams.append(errorMsg);
            }
        } else {
            // The error value is appended as the message when the task reports no success.
            sdpOutputParams.append(data.get("error"));
            sdpOutputParams.setSuccess(false);
        }
    }

    /**
     * 6.0以前日志
     *
     * @param taskData
     * @param sdpOutputParams
     */
    private void oldImportReturnDataParse(String taskData, SdpOutputParams sdpOutputParams) {
        // Same success check as the new format, but the details sit under installmsg as three
        // lists.
        Map<String, Object> data = SerializationUtils.fromJsonString(taskData, Map.class);

        boolean isSuccess = Boolean.parseBoolean((String) data.get("success"));
        if (isSuccess) {
            sdpOutputParams.setSuccess(true);

            Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) data
                .get("installmsg");

            List<Map<String, String>> errorList = installMsg.get("errorlist");
            List<Map<String, String>> successList = installMsg.get("successlist");
            List<Map<String, String>> repeatSqlList = installMsg.get("repeatsqllist");

            // Holds the per-entry lines from all three lists, followed by the summary lines.
            StringBuilder stringBuilder = new StringBuilder();

            // Call order fixes the log order: error entries first, then success entries, then
            // repeated SQL entries.
            int error = getSize(errorList, stringBuilder);
            int success = getSize(successList, stringBuilder);
            int repeatSql = getSize(repeatSqlList, stringBuilder);

            // Only when there are errors is anything appended or the flag reset; an error-free
            // import stays successful with no message.
            if (error > 0) {

                stringBuilder.append(String.format(
                    ResManager.loadKDString("失败：%1$s个文件%2$s", "MetaDataDeployImpl_6", "sys-ricc-platform"),
                    error, System.lineSeparator()));

                // The repeated SQL count appears only when it is above zero.
                if (repeatSql > 0) {
                    stringBuilder.append(String.format(ResManager
                            .loadKDString("成功：%1$s个文件;%2$s重复执行：%3$s个文件%4$s", "MetaDataDeployImpl_10", "sys-ricc-platform"),
                        success, System.lineSeparator(), repeatSql, System.lineSeparator()));
                } else {
                    stringBuilder.append(String.format(
                            ResManager.loadKDString("成功：%1$s个文件%2$s", "MetaDataDeployImpl_11",
                                "sys-ricc-platform"),
                        success, System.lineSeparator()));

                    logger.info("元数据导出日志",stringBuilder.toString());
                }

                // The whole builder, entry lines included, becomes the output message.
                sdpOutputParams.setSuccess(false);
                sdpOutputParams.append(stringBuilder.toString());
            }


        } else {
            // Unlike the new parser, the error value is converted with toString before appending.
            sdpOutputParams.append(data.get("error").toString());
            sdpOutputParams.setSuccess(false);
        }
    }

    /**
     * Counts the non-empty maps in a list and appends their entries to the builder; a null list
     * counts as 0 and adds nothing.
     */
    private int getSize(List<Map<String, String>> list, StringBuilder stringBuilder) {

        int size = 0;

        if (list != null) {

            // Empty maps are dropped, so they count neither toward the size nor toward the log.
            list = list.stream().filter(f -> !f.isEmpty()).collect(Collectors.toList());

            size = list.size();

            buildLogs(list, stringBuilder);
        }

        return size;
    }

    /**
     * Writes each map entry as key->value on its own line, ending with '\n' and not the platform
     * separator.
     */
    private void buildLogs(List<Map<String, String>> list, StringBuilder stringBuilder) {

        Map<String, String> tempMap = null;

        for (int i = 0; i < list.size(); i++) {

            tempMap = list.get(i);

            if (tempMap != null) {

                Set<Map.Entry<String, String>> entrySet = tempMap.entrySet();

                for (Map.Entry<String, String> entry : entrySet) {

                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("->");
                    stringBuilder.append(entry.getValue());
                    stringBuilder.append('\n');
                }
            }

        }
    }

    /**
     * Mutable accumulator filled by parseDeployResult; the private constructor limits creation to
     * this outer class.
     */
    static class DeployResult {

        /**
         * Counts every result node at any depth, not only top-level items.
         */
        int total;
        /**
         * Counts nodes whose result is "error" or "fail".
         */
        int error;
        /**
         * 失败及警告信息
         */
        StringBuilder msg = new StringBuilder();

        private DeployResult() {}
    }

    @SuppressWarnings("unchecked")
    private void parseDeployResult(List<Map<String, Object>> resultInfos, DeployResult deployResult) {
        for (Map<String, Object> resultInfo : resultInfos) {
            // Every node counts toward total whatever its status, so a parent with two children
            // adds 3.
            deployResult.total++;

            String status = (String) resultInfo.get("result");
            // Error and fail are treated alike; each message list is appended whole in its
            // List.toString form.
            if ("error".equals(status) || "fail".equals(status)) {
                deployResult.error++;

                List<String> errorMsgs = (List<String>) resultInfo.get("errorMsgList");
                if (!errorMsgs.isEmpty()) {
                    deployResult.msg.append(errorMsgs);
                }

            } else if ("warn".equals(status)) {
                // Warnings add text to msg but do not raise error.
                List<String> warnMsgs = (List<String>) resultInfo.get("warnMsgList");
                if (!warnMsgs.isEmpty()) {
                    deployResult.msg.append(warnMsgs);
                }
            }

            // Each node is expected to carry this list; an empty list ends the recursion for that
            // branch.
            List<Map<String, Object>> subDeployResultInfos = (List<Map<String, Object>>) resultInfo.get("subDeployResultInfoList");
            if (!subDeployResultInfos.isEmpty()) {
                parseDeployResult(subDeployResultInfos, deployResult);
            }
        }
    }

    /**
     * Builds a realtime job that runs as the current user in the current language under the ricc
     * app.
     */
    private JobFormInfo buildJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("实施配置中心导入元数据", "MetaDataDeployImpl_8", "sys-ricc-platform"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("ricc");
        // The task class is named as a string, so the job runner resolves it when the job
        // executes.
        jobInfo.setTaskClassname("kd.bos.devportal.app.plugin.AppImportTask");

        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // Empty page ids are set on the job form.
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        // Sets a timeout of 1800 on the job form.
        jobFormInfo.setTimeout(1800);

        return jobFormInfo;
    }
}
