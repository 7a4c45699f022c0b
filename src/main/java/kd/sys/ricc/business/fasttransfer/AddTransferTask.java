/*
 * Runs one background job that creates a new configuration transfer packet, packs the selected
 * data rows into it, submits and audits it, then transfers it to each chosen target data center,
 * keeping one ricc_log record per target. realExecute drives the sequence. initTask reads the
 * context map and creates the logs. doTask then runs createPacket, doPacket, submitAndAuditPacket
 * and excuteTransferTask in that order. recordPacketLog writes the final state and counts in a
 * finally block. The steps share state through fields: a failing step calls progressBack.fail and
 * sets isFail, and doTask returns as soon as a step leaves isFail set.
 */
package kd.sys.ricc.business.fasttransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.business.transfer.PacketFastTransferTask;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据传输：主流程：打包 > 传输
 */
public class AddTransferTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(AddTransferTask.class);
    
    /**
     * 参数key：已完成
     */
    private static final String COMPLETE = "complete";
    /**
     * 参数key：总数
     */
    private static final String TOTAL = "total";

    /**
     * Row describing the packet built by createPacket; later steps read its primary key, and
     * recordPacketLog copies its name and key onto every log.
     */
    private ListSelectedRow selectPacket;
    /**
     * Data rows chosen by the user, deserialized from the "selectedData" context entry; their
     * count becomes total and picks between packing inline and in a background job.
     */
    private ListSelectedRowCollection dataRows;
    private ProgressBack progressBack;
    /**
     * Maps each target data center id, parsed from the keys of "targetdata", to the id of the
     * ricc_log record created for it. The map is also handed to the transfer task.
     */
    private Map<Long, Long> packetLogIdMap = new HashMap<>(16);
    /**
     * Log records loaded by id from packetLogIdMap, reloaded after the transfer so that
     * recordPacketLog updates their latest stored state.
     */
    private DynamicObject[] packetLogs;
    /**
     * Per log id, true when the transfer left the log in state "2" or "3" and false when it left
     * state "1"; any other state gets no entry.
     */
    private Map<Long,Boolean> transferFailResultMap = new HashMap<Long,Boolean>(16);
    /**
     * Set by any step that fails; doTask checks it after each step, and recordPacketLog marks
     * every log failed when it is set.
     */
    private boolean isFail = false;
    /**
     * Count of packed rows as a string, the form it takes in the progress custom data; it starts
     * at "0" and is parsed by recordPacketLog for the success and failure counts.
     */
    private String total = "0";
    private String complete = "0";
    /**
     * Values of the "transfertype" context entry; a value of "transferandsyn" adds a sync line to
     * the progress text, and the value at a log's position decides whether sync counts may be
     * used.
     */
    private List<String> transferTypeList;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> contextMap) {
        // initTask runs before the try, so an exception from it leaves realExecute without
        // reaching complete or recordPacketLog.
        initTask(contextMap);
        try {
            doTask(contextMap);
        } catch (Exception e) {
            this.isFail = true;
            // Any exception from the main flow is reported as a failure rather than rethrown, so
            // the finally block below still finishes the progress and saves the logs.
            this.progressBack.fail(CommonUtil.getExceptionDetailInfo(e));
        } finally {
            this.progressBack.complete();
            // Runs after every outcome of doTask, including early returns, so each log leaves its
            // initial state "4" for either "1" or "2".
            recordPacketLog();
        }
    }

    private void initTask(Map<String, Object> contextMap) {
        transferTypeList = (List<String>)contextMap.get("transfertype");
        // 获取选择框传入的参数
        String selectedDataStr = (String)contextMap.get("selectedData");
        this.dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);

        // 构建进度返回类
        this.progressBack = new ProgressBack(this.taskId);
        
        Object targetData = contextMap.get("targetdata");
        // With no target data, no logs are created and packetLogIdMap stays empty, so the later
        // load and save work on no log records.
        if (targetData == null) {
            return;
        }
        Map<String, String> targetDataMap = (Map<String, String>)targetData;
        if (targetDataMap.isEmpty()) {
            return;
        }

        // 每个目标数据中心创建一张日志单
        List<DynamicObject> packetLogList = new ArrayList<>(targetDataMap.size());
        for (Map.Entry<String, String> targetDataEntry : targetDataMap.entrySet()) {
            // Target map keys are data center ids held as strings; Long.valueOf throws on a key
            // that is not a number.
            Long targetDataCenterId = Long.valueOf(targetDataEntry.getKey());
            // 构建日志实体
            DynamicObject packetLog = BusinessDataServiceHelper.newDynamicObject("ricc_log");
            // The id is generated here, not left to the save, so it can be stored in
            // packetLogIdMap before the records are saved.
            long packetLogId = DB.genLongId("ricc_log");
            packetLog.set("id", packetLogId);
            packetLog.set("name", contextMap.get("packetname"));
            packetLog.set("opuser", UserServiceHelper.getCurrentUserId());
            packetLog.set("taskid", this.taskId);
            packetLog.set("optime", System.currentTimeMillis());
            packetLog.set("optype", "4");
            // Each log starts in state "4" with operation type "4"; recordPacketLog later replaces
            // the state with "1" or "2".
            packetLog.set("state", "4");
            packetLog.set("traceid", RequestContext.get().getTraceId());

            // 生成日志单据编号
            String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", packetLog, null);
            packetLog.set("billno", logNumber);
            packetLogList.add(packetLog);
            this.packetLogIdMap.put(targetDataCenterId, packetLogId);
        }
        // All logs are saved in one call after the loop, so a failure in the loop saves none of
        // them.
        SaveServiceHelper.save(packetLogList.toArray(new DynamicObject[0]));
    }

    /**
     * 执行任务主流程
     *
     * @param contextMap 上下文信息
     */
    private void doTask(Map<String, Object> contextMap) {
        List<Long> packetLogIds = new ArrayList<>(this.packetLogIdMap.values());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_log");
        // The logs are read back from storage rather than reusing the objects built in initTask.
        this.packetLogs = BusinessDataServiceHelper.load(packetLogIds.toArray(), dataEntityType);
        // Exposes the list of log ids to progress readers under the "packetLogId" key.
        this.progressBack.custData.put("packetLogId", packetLogIds);
        // 定义提示信息
        StringBuilder taskDesc = new StringBuilder();
        // 创建传输包
        createPacket(contextMap);
        // 创建传输包失败
        if (this.isFail) {
            return;
        }

        // For example, 1,200 selected rows set total to "1200" and complete to "0" before packing
        // starts.
        this.total = String.valueOf(this.dataRows.size());
        this.progressBack.custData.put(TOTAL, this.total);
        this.progressBack.custData.put(COMPLETE, this.complete);
        taskDesc.append(
            ResManager.loadKDString("正在进行数据打包...", "AddTransferTask_0", "sys-ricc-platform", new Object[0]));
        this.progressBack.feedbackProgress(0, taskDesc.toString());

        // 打包
        doPacket(this.selectPacket, contextMap);
        // 打包失败
        if (this.isFail) {
            return;
        }

        taskDesc.append('\n').append(
            ResManager.loadKDString("打包完成，正在提交审核传输包...", "AddTransferTask_1", "sys-ricc-platform", new Object[0]));
        // Packing fills the first half of the progress range; the background packing job reports
        // into 0–50 as well.
        this.progressBack.feedbackProgress(50, taskDesc.toString());

        // 提交审核
        long packetId = (long)this.selectPacket.getPrimaryKeyValue();
        submitAndAuditPacket(packetId);
        // 提交审核失败
        if (this.isFail) {
            return;
        }

        taskDesc.append('\n')
            .append(ResManager.loadKDString("开始执行传输包传输...", "AddTransferTask_2", "sys-ricc-platform", new Object[0]));
        if(transferTypeList.contains("transferandsyn")){
        	taskDesc.append('\n')
            	.append(ResManager.loadKDString("开始执行数据同步...", "AddTransferTask_12", "sys-ricc-platform", new Object[0]));
        }
        // Marks the transfer as running in the custom data before the transfer call blocks this
        // thread.
        this.progressBack.custData.put("transferstatus", TransferStatusEnum.Excuting.getVal());
        this.progressBack.feedbackProgress(60, taskDesc.toString());

        // 传输
        excuteTransferTask(contextMap, packetId);
        // Progress stops at 99 here; progressBack.complete in realExecute's finally block closes
        // the task.
        this.progressBack.feedbackProgress(99, taskDesc.toString());
    }

    /**
     * 主流程：创建传输包，新建状态
     *
     * @param contextMap 上下文信息
     */
    private void createPacket(Map<String, Object> contextMap) {
        // 获取并处理参数
        Object packetVersionId = contextMap.get("packetversion");
        String packetName = (String)contextMap.get("packetname");
        String description = (String)contextMap.get("description");

        // 创建传输包，状态为新建
        long packetId = DB.genLongId("ricc_datapacket");
        DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        newPacket.set("id", packetId);
        newPacket.set("packetversion", packetVersionId);
        // New packets start in status "A"; submitAndAuditPacket later runs the submit and audit
        // operations on this packet.
        newPacket.set("status", "A");
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");
        newPacket.set("packettype", DataPacketTypeEnum.CONFIG.getVal());
        newPacket.set("name", packetName);
        // 生成传输包编号
        String packetNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", packetNumber);
        newPacket.set("remarks", description);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        // 保存
        try {
            // A failed save is recorded through isFail and progressBack instead of being thrown,
            // so doTask returns right after this method.
            SaveServiceHelper.save(new DynamicObject[] {newPacket});
        } catch (Exception e) {
            String errMsg =
                ResManager.loadKDString("传输包创建失败：", "AddTransferTask_3", "sys-ricc-platform", new Object[0]);
            this.progressBack.fail(errMsg + CommonUtil.getExceptionDetailInfo(e));
            this.isFail = true;
        }
        // 模拟新建状态的行信息
        this.selectPacket = new ListSelectedRow();
        this.selectPacket.setName(packetName);
        this.selectPacket.setPrimaryKeyValue(packetId);
        this.selectPacket.setNumber(packetNumber);
    }

    /**
     * 主流程：打包
     *
     * @param selectedPacket 传输包
     * @param contextMap 上下文信息
     */
    public void doPacket(ListSelectedRow selectedPacket, Map<String, Object> contextMap) {
        // 获取参数
        Object selectGuideId = contextMap.get("guideId");
        String parentPageId = (String)contextMap.get("parentPageId");
        String packetType = (String)contextMap.get("packettype");
        @SuppressWarnings("unchecked")
        Map<String, Object> custParam = (Map<String, Object>)contextMap.get("custParam");
        // 打包
        if (this.dataRows.size() <= 1000) {
            SdpOutputParams sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId,
                selectedPacket, this.dataRows, parentPageId, custParam, null);
            String msgTpl =
                ResManager.loadKDString("添加到传输包失败：%s", "AddTransferTask_4", "sys-ricc-platform", new Object[0]);
            // 导出失败
            if (!sdpOutputParams.isSuccess()) {
                this.progressBack.fail(String.format(msgTpl, sdpOutputParams.getErrorStr()));
                this.isFail = true;
                return;
            }

            // 导出成功后，保存导出结果
            try {
                DynamicObject subDataPacket = (DynamicObject)sdpOutputParams.getParam().get("subDataPacket");
                List<DynamicObject> relyPacketList =
                    new ArrayList<>((List<DynamicObject>)sdpOutputParams.getParam().getOrDefault("relyBdPacketList",
                        Collections.emptyList()));
                List<DynamicObject> multiPacketList =
                    (List<DynamicObject>)sdpOutputParams.getParam().getOrDefault("multiDataPacketList",
                        Collections.emptyList());
                relyPacketList.addAll(multiPacketList);
                // With no dependent or multi packets the single sub packet is saved alone;
                // otherwise it is appended and all are saved in one batch.
                if (relyPacketList.isEmpty()) {
                    SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
                } else {
                    relyPacketList.add(subDataPacket);
                    SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), relyPacketList);
                }
            } catch (RiccBizException e) {
                logger.error("添加到传输包后保存时失败", e);
                this.progressBack.fail(String.format(msgTpl, e.getMessage()));
                this.isFail = true;
                return;
            }
            // Inline packing handles all rows at once, so complete jumps straight to total.
            this.progressBack.custData.put(COMPLETE, this.total);
            this.complete = this.total;
        } else {
            // 数据量大时由后台任务打包到传输包中
            contextMap.put("selectedPacket", selectedPacket);
            contextMap.put("packmode", PackMode.ADD_DIRECTLY.getValue());
            String jobName = ResManager.loadKDString("添加到传输包", "AddTransferTask_5", "sys-ricc-platform", new Object[0]);
            JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(jobName, AddDataPacketTask.class.getName(),
                AddTaskClick.class.getName(), null, contextMap);
            jobFormInfo.getJobInfo().setAppId("ricc");
            // dispatch returns the scheduled task's id, which TaskHandler uses to follow it until
            // wait2End returns.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            try {
                new TaskHandler(taskId, new TaskIf() {
                    @Override
                    public void ifUpdate(TaskInfo taskInfo) {
                        Map<String, Object> addTaskData = ScheduleUtil.getTaskCustData(taskInfo);
                        // Total and complete are taken from the job's own custom data, replacing
                        // the count set in doTask.
                        AddTransferTask.this.total = (String)addTaskData.get(TOTAL);
                        AddTransferTask.this.complete = (String)addTaskData.get(COMPLETE);
                        AddTransferTask.this.progressBack.custData.put(TOTAL, AddTransferTask.this.total);
                        AddTransferTask.this.progressBack.custData.put(COMPLETE, AddTransferTask.this.complete);
                        // Halving maps the job's 0–100 progress onto 0–50 of this task; for
                        // example job progress 80 shows as 40.
                        AddTransferTask.this.progressBack.feedbackProgress(taskInfo.getProgress() / 2,
                            ResManager.loadKDString("正在进行数据打包", "AddTransferTask_6", "sys-ricc-platform", new Object[0]));
                    }
                }).wait2End();
            } catch (RiccBizException e) {
                logger.error("添加传输任务，后台执行传输包传输时失败", e);
                String message =
                    ResManager.loadKDString("添加传输包任务执行失败", "AddTransferTask_7", "sys-ricc-platform", new Object[0]);
                this.progressBack.fail(message + e.getMessage());
                this.isFail = true;
            }
        }
    }

    /**
     * 主流程：提交审核传输包
     *
     * @param packetId 传输包
     */
    private void submitAndAuditPacket(long packetId) {
        // 执行提交、审核传输包操作
        OperateOption option = OperateOption.create();
        // Both operations run with "ishasright" set to "true" and "isStrict" set to "false".
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("isStrict", "false");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ricc_datapacket",
            new Object[] {Long.valueOf(packetId)}, option);
        // Audit runs only after a successful submit, so result holds whichever operation ran last.
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", "ricc_datapacket", new Object[] {packetId}, option);
        }

        // 操作失败
        if (!result.isSuccess()) {
            String message =
                ResManager.loadKDString("传输包提交审核失败：", "AddTransferTask_8", "sys-ricc-platform", new Object[0]);
            // The failure text joins the result message with all error and validation details from
            // the operation.
            progressBack.fail(message + result.getMessage() + result.getAllErrorOrValidateInfo());
            isFail = true;
        }
    }

    /**
     * 主流程：传输
     * 
     * @param contextMap 上下文信息
     * @param packetId 传输包
     */
    private void excuteTransferTask(Map<String, Object> contextMap, long packetId) {
        // 获取参数及处理
        Map<String, Object> transferParam = new HashMap<>(2);
        transferParam.put("transfertype", contextMap.get("transfertype"));
        transferParam.put("targetdata", contextMap.get("targetdata"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The transfer task receives only this new packet, as a one-row serialized selection.
        rows.add(new ListSelectedRow(packetId));
        transferParam.put("selectRows", rows.serialize());
        // Passing the map lets the transfer task use the log ids created in initTask for each
        // target data center.
        transferParam.put("packetLogIdMap", this.packetLogIdMap);
        
        try {
            PacketFastTransferTask packetFastTransferTask = new PacketFastTransferTask();
            // The transfer task runs in this thread under a new global id, so this method returns
            // only after the transfer ends.
            packetFastTransferTask.setTaskId(String.valueOf(DB.genGlobalLongId()));
            packetFastTransferTask.realExecute(RequestContext.get(), transferParam);
        } catch (RiccBizException e) {
            logger.error("添加传输任务，后台执行传输包传输任务时失败", e);
            String message =
                ResManager.loadKDString("传输包传输任务执行失败", "AddTransferTask_10", "sys-ricc-platform", new Object[0]);
            this.progressBack.fail(message + e.getMessage());
            this.isFail = true;
            return;
        }
        
        List<Long> packetLogIds = new ArrayList<>(this.packetLogIdMap.values());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_log");
        // Reloading picks up the state and message stored for each log since doTask first loaded
        // them.
        this.packetLogs = BusinessDataServiceHelper.load(packetLogIds.toArray(), dataEntityType);
        for(DynamicObject packetLog : packetLogs) {
            long packetLogId = packetLog.getLong("id");
            String status = packetLog.getString("state");
            // States "2" and "3" count as transfer failures; the stored message_tag text becomes
            // the failure message.
            if(StringUtils.equals(status, "3") || StringUtils.equals(status, "2") ) {
                String errMsg = packetLog.getString("message_tag");
                this.progressBack.fail(errMsg);
                transferFailResultMap.put(packetLogId, true);
            }else if(StringUtils.equals(status, "1")) {
                transferFailResultMap.put(packetLogId, false);
            }
        }

    }
    
    /**
     * 保存日志信息，信息来源：这里包括传输
     */
    private void recordPacketLog() {
        int index = 0;
        for (DynamicObject packetLog : this.packetLogs) {
            long packetLogId = packetLog.getLong("id");
            // Looked up only when isFail is false, because the && below skips it otherwise.
            Boolean isTransferFail = transferFailResultMap.get(packetLogId);
            // 处理传输包相关信息
            if (this.selectPacket != null) {
                packetLog.set("name", this.selectPacket.getName());
                packetLog.set("packet", this.selectPacket.getPrimaryKeyValue());
            }

            // 设置日志信息
            if (!this.isFail && !isTransferFail) {
                packetLog.set("state", "1");
            } else {
                String msg = (String)progressBack.custData.get("failmessage");
                // Messages of 255 characters or fewer are kept whole; longer ones keep their first
                // 200 characters in message, while message_tag keeps the full text, so a
                // 300-character message stores 200 and 300 characters.
                String msgHead = msg == null || msg.length() <= 255 ? msg : msg.substring(0, 200);
                packetLog.set("message", msgHead);
                packetLog.set("message_tag", msg);
                packetLog.set("state", "2");
            }
            
            // 设置成功与失败数量
            int totalCount = Integer.parseInt(this.total);
            String logState = packetLog.getString("state");
            if(StringUtils.equals(logState, "1")) {
                packetLog.set("successcount", totalCount);
                packetLog.set("failedcount", 0);
            }else {
                packetLog.set("successcount", 0);
                packetLog.set("failedcount", totalCount);
                // index pairs each log's position with the same position in transferTypeList; only
                // a "transferandsyn" entry there allows the sync counts below to replace the
                // default counts.
                if(index < transferTypeList.size() && StringUtils.equals(transferTypeList.get(index), "transferandsyn")) {
                    DynamicObjectCollection synLogEntry = packetLog.getDynamicObjectCollection("synlogentry");
                    if(synLogEntry.size() > 0) {
                        int entrySuccessCount = synLogEntry.get(0).getInt("entrysuccesscount");
                        int entryFailedCount = synLogEntry.get(0).getInt("entryfailedcount");
                        // If both sync counts are zero, the failed log keeps 0 successes and total
                        // failures; for example, with total 12 and sync counts 10 and 2 the log
                        // shows 10 and 2.
                        if(entrySuccessCount != 0 || entryFailedCount != 0) {
                            packetLog.set("successcount", entrySuccessCount);
                            packetLog.set("failedcount", entryFailedCount);
                        }
                        
                    }
                }
            }
            index++;
        }
        // All logs are saved together once their state and counts are set.
        SaveServiceHelper.save(this.packetLogs);
    }
}
