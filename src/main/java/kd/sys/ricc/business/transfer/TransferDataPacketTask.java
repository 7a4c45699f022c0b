/*
 * Runs an online transfer of the selected transfer tasks: each task's linked data packets are
 * staged in a local folder with their downloaded sub-packet files and a JSON description, zipped,
 * hex-encoded and sent to the task's target data center through ApiUtil.transfer. realExecute
 * loads the tasks and packets, and handleTransferTasks walks each task and sets its completion
 * fields from the success count that handleDataPackets returns. handleDataPackets chooses per row
 * whether to transfer, sync or skip, then calls handleSubPackets, writeToJson and
 * compressAndTransfer in that order. The counters are instance state shared by these methods and
 * fed to the progress bar, and the task records are saved once at the end.
 */
package kd.sys.ricc.business.transfer;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.download.PacketDownLoadUtil;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.Sha256Util;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 传输包 - 在线传输
 */
@Deprecated
public class TransferDataPacketTask extends AbstractSerailTask {

    /**
     * 获取传输失败消息头
     * 
     * @return 传输失败消息
     */
    public String getTransferFailedMsg() {
        // Callers fill the single %s placeholder with the packet number through String.format and
        // append the remote or exception message after it.
        return ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u5728\u7ebf\u4f20\u8f93\u4efb\u52a1\u5931\u8d25\uff1a", "TransferDataPacketTask_0", "sys-ricc-platform",
            new Object[0]);
    }

    private static Log log = LogFactory.getLog(TransferDataPacketTask.class);
    /**
     * 传输进度条
     */
    private TransferPacketProgress transferProcess;

    /**
     * 日志实体集合
     */
    private List<DynamicObject> logs;

    /**
     * 日志
     */
    private final ConfigLogImpl configLog = new ConfigLogImpl();
    /**
     * 子传输包合计数
     */
    private int subTotal;
    /**
     * 勾选传输任务
     */
    private int selectedPacket = 0;
    /**
     * 完全成功的传输任务数
     */
    private int totalSuccessCount = 0;
    /**
     * 总成功的子传输包数
     */
    private int totalSubSuccessCount = 0;

    /**
     * Field keys on the task header and on its datapackettrans rows; TRANSFERTIME on a row is
     * compared with the packet's modifytime to choose the transfer mode.
     */
    private static final String DOTRANSFERER = "dotransferer";
    private static final String TRANSFERTIME = "transfertime";
    private static final String ISCOMPLETED = "iscompleted";
    private static final String COMPLETETIME = "completetime";

    /**
     * Entry point of the task: loads the selected tasks, counts their rows, runs the transfer,
     * then saves every selected task. The rows are changed in place, so the single save at the end
     * persists both header and row results.
     */
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {

        // selectRows is a serialized ListSelectedRowCollection; when it is missing or empty the
        // progress fails and nothing is loaded or saved.
        String selectRowsStr = (String)map.get("selectRows");
        if (StringUtils.isEmpty(selectRowsStr)) {
            getProcess().fail(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u4f20\u8f93\u7684\u4f20\u8f93\u5305!", "TransferDataPacketTask_1", "sys-ricc-platform",
                new Object[0]));
            return;
        }
        // 勾选的迁移任务
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        // 迁移任务单据
        DynamicObjectType transferTaskType = EntityMetadataCache.getDataEntityType("ricc_transfertask");
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // Counts selected task keys, not packets; three selected rows give 3, which is the task
        // total shown in the title and progress.
        selectedPacket = primaryKeyValues.length;
        // 获取目标数据中心的编码
        DynamicObject[] fnumbers = BusinessDataServiceHelper.load("ricc_destaccount", "number", null);
        // Numbers of all destination accounts joined with commas, for example two accounts A and B
        // give "A,B"; the string is written into each packet's destdatacenter before its JSON is
        // built.
        String targetIds =
            Arrays.stream(fnumbers).map(fnumber -> fnumber.getString("number")).collect(Collectors.joining(","));
        DynamicObject[] selectedTransferTasks = BusinessDataServiceHelper.load(primaryKeyValues, transferTaskType);
        List<Object> ids = new ArrayList<>();
        // Gathers the packet id of every row and adds each task's row count to subTotal, so tasks
        // with 2 and 3 rows give subTotal 5.
        if (selectedTransferTasks.length > 0) {
            for (DynamicObject selectedTransferTask : selectedTransferTasks) {
                DynamicObjectCollection dynamicObjectCollection =
                    selectedTransferTask.getDynamicObjectCollection("datapackettrans");

                for (DynamicObject datapackettran : dynamicObjectCollection) {
                    DynamicObject datapacket = (DynamicObject)datapackettran.get("datapacket");
                    Object id = datapacket.getPkValue();
                    ids.add(id);
                }
                int size = dynamicObjectCollection.size();
                subTotal += size;
            }
        }

        DynamicObjectType datapacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        if (!ids.isEmpty()) {
            DynamicObject[] datapackets = BusinessDataServiceHelper.load(ids.toArray(), datapacketType);
            // Keyed by packet id so handleDataPackets can use the fully loaded packet, with its
            // subdatapacket entries, rather than the reference held on the row.
            Map<Object, DynamicObject> datapacketInfo = new HashMap<>(datapackets.length);
            for (DynamicObject datapacket : datapackets) {
                Object id = datapacket.get("id");
                datapacketInfo.put(id, datapacket);
            }

            getProcess().feedbackTitle(String.format(ResManager.loadKDString(
                "\u5171\u52fe\u9009 %1$s \u4e2a\u4f20\u8f93\u4efb\u52a1\uff0c\u5305\u542b %2$s \u4e2a\u4f20\u8f93\u5305\u3002%n", "TransferDataPacketTask_2", "sys-ricc-platform",
                new Object[0]), selectedPacket, subTotal));
            // The requested mode; "transfer" and "transferandsyn" are tested by name later, and
            // any other value goes down the sync branch when a packet is unchanged.
            String transferType = (String)map.get("transfertype");
            // 处理传输任务
            handleTransferTasks(targetIds, selectedTransferTasks, datapacketInfo, transferType);

            // Final progress report after every task has been processed, using the counters
            // accumulated by the helper methods.
            getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);

            // 更新传输任务单
            OperateOption option = OperateOption.create();
            // One save for all selected tasks stores the header fields set in handleTransferTasks
            // and the row status and time set while transferring.
            SaveServiceHelper.saveOperate("ricc_transfertask", selectedTransferTasks, option);
            getProcess().complete();

            CommonUtil.saveLog(logs);
        } else {
            // Reached when the selected tasks have no rows at all, so no task is saved and the
            // progress is failed.
            getProcess().fail(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u8fdb\u884c\u4f20\u8f93\u7684\u4f20\u8f93\u5305\uff01", "TransferDataPacketTask_3", "sys-ricc-platform",
                new Object[0]));
        }
    }

    /**
     * For each task, builds the target login parameters and hands its rows to handleDataPackets,
     * then sets the transferer, completion flag and bill status from the returned success count. A
     * task with no rows is left untouched.
     */
    private void handleTransferTasks(String targetIds, DynamicObject[] selectedTransferTasks,
        Map<Object, DynamicObject> datapacketInfo, String transferType) {
        // 勾选的目标迁移任务
        for (DynamicObject selectedTransferTask : selectedTransferTasks) {
            String taskNo = selectedTransferTask.getString("billno");
            DynamicObjectCollection datapackettrans =
                selectedTransferTask.getDynamicObjectCollection("datapackettrans");
            int total = datapackettrans.size();
            // 目标数据中心登录参数
            DynamicObject targetdatacenter = selectedTransferTask.getDynamicObject("targetdatacenter");
            // These entries are passed to ApiUtil.transfer, and handleDataPackets reads
            // targetdatacenteruser and tarDataCenterPk from the same map for logging.
            Map<String, Object> loginParam = new HashMap<>(5);
            loginParam.put("evnurl", targetdatacenter.getString("evnurl"));
            loginParam.put("appsecuret", targetdatacenter.getString("appsecuret"));
            loginParam.put("targetdatacenteruser", selectedTransferTask.getString("targetdatacenteruser"));
            loginParam.put("accountId", targetdatacenter.getString("number"));
            loginParam.put("evntype", targetdatacenter.getString("evntype"));
            loginParam.put("tarDataCenterPk", targetdatacenter.getPkValue());

            if (total != 0) {
                int packetSucCount =
                    handleDataPackets(targetIds, datapackettrans, loginParam, datapacketInfo, taskNo, transferType);
                selectedTransferTask.set(DOTRANSFERER, UserServiceHelper.getCurrentUserId());
                // Sets the row collection back on the task so the row changes made during the
                // transfer are part of the saved task.
                selectedTransferTask.set("datapackettrans", datapackettrans);
                // 反馈进度条
                getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                // 根据成功传输包数设置传输任务状态
                if (packetSucCount == 0) {
                    selectedTransferTask.set("billstatus", "A");
                    selectedTransferTask.set(ISCOMPLETED, "3");
                } else if (packetSucCount > 0 && packetSucCount != total) {
                    selectedTransferTask.set(ISCOMPLETED, "2");
                    selectedTransferTask.set("billstatus", "C");
                } else {
                    selectedTransferTask.set(ISCOMPLETED, "1");
                    selectedTransferTask.set(COMPLETETIME, System.currentTimeMillis());
                    selectedTransferTask.set("billstatus", "C");
                    totalSuccessCount++;
                    getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                }
            }
        }
    }

    /**
     * Processes each row of one task and returns how many rows were sent without error. Every
     * failure path closes the row's log through configLog and moves on to the next row, so one bad
     * packet does not stop the others.
     */
    private int handleDataPackets(String targetIds, DynamicObjectCollection datapackettrans,
        Map<String, Object> loginParam, Map<Object, DynamicObject> datapacketInfo, String taskNo, String transferType) {
        // 成功传输包计数
        int packetSucCount = 0;
        for (DynamicObject datapackettran : datapackettrans) {
            // Collects the messages of this row only and is passed to the log close call, which
            // records them.
            LogRecorder errMsg = new LogRecorder();
            // 子传输包之间加换行符
            if (errMsg.length() > 0) {
                errMsg.append("\n");
            }
            DynamicObject datapacket = (DynamicObject)datapackettran.get("datapacket");
            // A row without a packet is skipped with no log record and no count.
            if (Objects.isNull(datapacket)) {
                continue;
            }
            Object id = datapacket.get("id");
            String transferstatus = datapackettran.getString("transferstatus");
            String datapacketNum = datapacket.getString("number");
            String billName = datapacket.getString("name");
            String datapacketNameAndNo = datapacketNum + " | " + billName;

            String tarLoginUser = loginParam.get("targetdatacenteruser").toString();
            // The unboxing cast requires the target data center key to be stored as a long.
            long tarDataCenterPk = (long)loginParam.get("tarDataCenterPk");

            // The first argument of the log record depends on whether a sync was requested.
            if ("transferandsyn".equals(transferType)) {
                configLog.preWriteLog("5", taskId, (long)id, tarDataCenterPk, tarLoginUser, null);
            } else {
                configLog.preWriteLog("1", taskId, (long)id, tarDataCenterPk, tarLoginUser, null);
            }
            log.info(String.format(ResManager.loadKDString("\u6821\u9a8c\u53c2\u6570:: \u5305\uff1a%1$s, \u64cd\u4f5c\u7c7b\u578b\uff1a%2$s, \u4f20\u8f93\u72b6\u6001\uff1a%3$s",
                "TransferDataPacketTask_4", "sys-ricc-platform", new Object[0]), datapacketNameAndNo, transferType,
                transferstatus));
            Date lastTransferTime = datapackettran.getDate(TRANSFERTIME);
            Date lastUpdateTime = datapacket.getDate("modifytime");
            // 修改时间为空判断
            if (lastUpdateTime == null) {
                errMsg.append(String.format(
                    ResManager.loadKDString(
                        "\u4f20\u8f93\u5305 %s \u7684\u4fee\u6539\u65f6\u95f4\u4e3a\u7a7a\uff0c\u662f\u5f02\u5e38\u6570\u636e\uff0c\u7cfb\u7edf\u903b\u8f91\u65e0\u6cd5\u6b63\u786e\u6267\u884c\uff0c\u8bf7\u4fdd\u5b58\u8be5\u4f20\u8f93\u5305\u7ef4\u62a4\u4e0b\u4fee\u6539\u65f6\u95f4\u5b57\u6bb5",
                        "TransferDataPacketTask_5", "sys-ricc-platform", new Object[0]),
                    datapacketNum));
                configLog.afterWriteLog(1, 0, errMsg);
                continue;
            }
            // 根据传输日期判断处理方式
            String transType = "";
            log.info("\u4f20\u8f93\u5305\u6700\u540e\u4fee\u6539\u65f6\u95f4\uff1a" + lastUpdateTime);
            log.info("\u4f20\u8f93\u5305\u6700\u540e\u4f20\u8f93\u65f6\u95f4\uff1a" + lastTransferTime);
            // Runs only when the packet has been transferred before and not modified since. In
            // "transfer" mode only FAILED or NOTSTART rows are resent, and the others are skipped.
            // In the other mode SYN_SUCCESS is skipped, FAILED or NOTSTART become
            // "transferandsyn", and other states become "onlysyn". For example, a packet modified
            // at 10:00, last transferred at 11:00 with status SUCCESS and mode "transferandsyn" is
            // sent as "onlysyn".
            if (lastTransferTime != null && !lastUpdateTime.after(lastTransferTime)) {
                if (StringUtils.equals(transferType, "transfer")) {
                    if (StringUtils.equals(transferstatus, TransferStatusEnum.FAILED.getVal())
                        || StringUtils.equals(transferstatus, TransferStatusEnum.NOTSTART.getVal())) {
                        transType = "transfer";
                    } else {
                        errMsg.append(String.format(ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u7684\u73b0\u6709\u5185\u5bb9\u5df2\u6210\u529f\u4f20\u8f93\u81f3\u76ee\u6807\u6570\u636e\u4e2d\u5fc3\uff0c\u65e0\u9700\u518d\u6b21\u4f20\u8f93",
                            "TransferDataPacketTask_6", "sys-ricc-platform", new Object[0]), datapacketNum));
                        configLog.afterWriteLog(1, 0, errMsg);
                        continue;
                    }
                } else {
                    if (StringUtils.equals(transferstatus, TransferStatusEnum.SYN_SUCCESS.getVal())) {
                        errMsg.append(String.format(ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u7684\u73b0\u6709\u5185\u5bb9\u5df2\u6210\u529f\u540c\u6b65\u81f3\u76ee\u6807\u6570\u636e\u4e2d\u5fc3\uff0c\u65e0\u9700\u518d\u6b21\u540c\u6b65",
                            "TransferDataPacketTask_7", "sys-ricc-platform", new Object[0]), datapacketNum));
                        configLog.afterWriteLog(1, 0, errMsg);
                        continue;
                    } else if (StringUtils.equals(transferstatus, TransferStatusEnum.FAILED.getVal())
                        || StringUtils.equals(transferstatus, TransferStatusEnum.NOTSTART.getVal())) {
                        transType = "transferandsyn";
                    } else {
                        transType = "onlysyn";
                    }
                }
            } else {
                // A packet never transferred, or modified after its last transfer, is sent with
                // the requested mode.
                transType = transferType;
            }

            // 获取对应传输包的信息
            DynamicObject iccDatapacket = datapacketInfo.get(id);
            // A packet missing from the loaded map is skipped without closing its log or changing
            // the row.
            if (Objects.isNull(iccDatapacket)) {
                continue;
            }
            // 设置目标数据中心编码
            iccDatapacket.set("destdatacenter", targetIds);

            // 当前传输包的子传输包
            DynamicObjectCollection dCollection = iccDatapacket.getDynamicObjectCollection("subdatapacket");
            // 校验
            if (Objects.isNull(dCollection) || dCollection.isEmpty()) {
                errMsg.append(String.format(
                    ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u4e0d\u5b58\u5728\u5b50\u4f20\u8f93\u5305\uff0c\u4f20\u8f93\u5931\u8d25\uff01", "TransferDataPacketTask_8",
                        "sys-ricc-platform", new Object[0]),
                    datapacketNum));
                datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
                configLog.afterWriteLog(1, 0, errMsg);
                continue;
            }
            // 本地文件路径
            String filePath = FileUtils.generateLocalPath();
            // 创建文件夹
            File fileTemp = FileUtils.checkAndCreateDir(filePath);

            // 存子传输包的列表
            Map<String, String> mD5 = new HashMap<>(dCollection.size());
            // 处理子包
            long errLenBeforeSub = errMsg.length();
            handleSubPackets(errMsg, datapacketNum, filePath, dCollection, mD5);
            if (errMsg.length() > errLenBeforeSub) {
                datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
                // 删除本地文件
                FileUtils.deleteLocalFile(fileTemp);
                configLog.afterWriteLog(1, 0, errMsg);
                continue;
            }
            // 写入json文件
            if (writeToJson(errMsg, iccDatapacket, datapacketNum, filePath, mD5)) {
                datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
                // 删除本地文件
                FileUtils.deleteLocalFile(fileTemp);
                configLog.afterWriteLog(1, 0, errMsg);
                continue;
            }
            // 压缩及传输
            if (compressAndTransfer(errMsg, loginParam, datapackettran, datapacketNum, filePath, transType, id)) {
                // 删除本地文件
                FileUtils.deleteLocalFile(fileTemp);
                boolean needWriteEntryLog = transType.equals("transferandsyn") || transType.equals("onlysyn");
                if (needWriteEntryLog) {
                    configLog.afterWriteEntryLog(dCollection.size(), 0, errMsg);
                } else {
                    configLog.afterWriteLog(1, 0, errMsg);
                }
                continue;
            }
            // 删除本地文件
            FileUtils.deleteLocalFile(fileTemp);
            // Success path: the row counts toward this task and toward the overall sub-packet
            // total shown on the progress bar.
            totalSubSuccessCount++;
            packetSucCount++;
            configLog.afterWriteLog(1, 1, errMsg);
            // 反馈进度条
            getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);

        }
        return packetSucCount;
    }

    /**
     * Sends one packet and applies the remote result to its row; returns true on failure and false
     * when the remote status is SUCCESS or SYN_SUCCESS. The payload holds the hex zip, the packet
     * number and the chosen mode as methodName.
     */
    private boolean compressAndTransfer(LogRecorder errMsg, Map<String, Object> loginParam,
        DynamicObject datapackettran, String datapacketNum, String filePath, String transferType, Object id) {
        Map<String, String> data = new HashMap<>(4);
        String dataStream = compress(errMsg, datapackettran, datapacketNum, filePath);
        // compress has already recorded the error and the row status.
        if (dataStream == null) {
            return true;
        }
        data.put("data", dataStream);
        data.put("packetNumber", datapacketNum);
        data.put("methodName", transferType);
        log.info("\u4f20\u8f93\u6216\u540c\u6b65\u540c\u6b65\u4f20\u8f93\u5305\u7f16\u7801\uff1a" + datapacketNum);
        log.info("\u4f20\u8f93\u6216\u540c\u6b65\u540c\u6b65\u7c7b\u578b\u53c2\u6570\uff1a" + transferType);
        // 调用数据传输接口
        String response = null;
        // Both exception branches mark the row FAILED and stamp the transfer time; they differ
        // only in the message prefix.
        try {
            response = ApiUtil.transfer(data, loginParam);
        } catch (RiccBizException e) {
            log.error("\u5728\u7ebf\u4f20\u8f93\u63a5\u53e3\u8c03\u7528\u5f02\u5e38\u3002", e);
            datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
            datapackettran.set(TRANSFERTIME, System.currentTimeMillis());
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum), e);
            return true;
        } catch (Exception e) {
            log.error("\u5728\u7ebf\u4f20\u8f93\u63a5\u53e3\u8c03\u7528\u5f02\u5e38\u3002", e);
            datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
            datapackettran.set(TRANSFERTIME, System.currentTimeMillis());
            errMsg.append(String.format(
                ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u5728\u7ebf\u4f20\u8f93\u4efb\u52a1\u53d1\u751f\u5f02\u5e38\uff1a", "TransferDataPacketTask_9", "sys-ricc-platform",
                    new Object[0]),
                datapacketNum),
                e);
            return true;
        }
        log.info("\u5728\u7ebf\u4f20\u8f93\u63a5\u53e3\u8fd4\u56de\u6570\u636e\u4fe1\u606f\uff1a" + response);
        // 接口返回内容
        Map<String, Object> resp = (Map<String, Object>)JSON.parseObject(response, Map.class);

        // The status before this transfer is kept because it is overwritten below and is needed to
        // decide whether to call afterDownload.
        String transferstatus = datapackettran.getString("transferstatus");
        String transferResult = (String)resp.get("data");
        // 转换失败时以原始消息构造LogRecorder
        LogRecorder syncMessage;
        // If the message is not a valid LogRecorder, the raw message is wrapped in a new one so
        // the failure text still reaches errMsg.
        try {
            syncMessage = (LogRecorder)SerializationUtils.fromJsonString((String)resp.get("message"), LogRecorder.class);
        } catch (Exception e) {
            log.error("\u8f6c\u6210LogRecorder\u5bf9\u8c61\u5931\u8d25\u3002", e);
            syncMessage = new LogRecorder();
            syncMessage.append(resp.get("message"));
        }

        // 返回的transferResult为空时视为失败
        if (transferResult == null) {
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum) + syncMessage.getMessageStr(),
                syncMessage.getDevMessageStr());
            return true;
        }

        // 获取明细表日志信息
        String entryLogsStr = syncMessage.getEntryLogs();
        if (!StringUtils.isEmpty(entryLogsStr)) {
            Object[] entryLogs = DynamicObjectSerializeUtil.deserialize(entryLogsStr,
                BusinessDataServiceHelper.newDynamicObject("ricc_log").getDynamicObjectCollection("synlogentry")
                    .getDynamicObjectType());
            for (Object entryLogObj : entryLogs) {
                DynamicObject entryLog = (DynamicObject)entryLogObj;
                String entrySynStatus = entryLog.getString("entrysynstatus");
                String entryLogTag = entryLog.getString("synlog_tag");
                int entrySuccessCount = entryLog.getInt("entrysuccesscount");
                int entryFailedCount = entryLog.getInt("entryfailedcount");
                int seq = entryLog.getInt("seq");
                configLog.buildEntrySyncLogWithMsg(entrySynStatus, entryLogTag, seq, entrySuccessCount,
                    entryFailedCount);
            }
        }

        // The row takes whatever status the target returned, even a failed one, together with the
        // current time.
        datapackettran.set("transferstatus", transferResult);
        datapackettran.set(TRANSFERTIME, System.currentTimeMillis());
        log.info("\u4f20\u8f93\u6216\u540c\u6b65\u8bbe\u7f6e\u6700\u540e\u72b6\u6001\uff1a" + transferResult);
        if (!transferResult.equals(TransferStatusEnum.SUCCESS.getVal())
            && !transferResult.equals(TransferStatusEnum.SYN_SUCCESS.getVal())) {
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum) + syncMessage.getMessageStr(),
                syncMessage.getDevMessageStr());
            // afterDownload is called for this packet on success, and also on SYN_FAILED, but only
            // when the row was NOTSTART or FAILED before. For example FAILED then SUCCESS calls
            // it, while SUCCESS then SYN_SUCCESS does not.
            if (transferResult.equals(TransferStatusEnum.SYN_FAILED.getVal())
                && (transferstatus.equals(TransferStatusEnum.NOTSTART.getVal())
                    || transferstatus.equals(TransferStatusEnum.FAILED.getVal()))) {
                List<Object> addDownloadCountList = new ArrayList<>(1);
                addDownloadCountList.add(id);
                CommonUtil.afterDownload(addDownloadCountList);
            }
            return true;
        }
        if (transferstatus.equals(TransferStatusEnum.NOTSTART.getVal())
            || transferstatus.equals(TransferStatusEnum.FAILED.getVal())) {
            List<Object> addDownloadCountList = new ArrayList<>(1);
            addDownloadCountList.add(id);
            CommonUtil.afterDownload(addDownloadCountList);
        }
        return false;
    }

    /**
     * Zips the packet folder into a temporary zip in a separate temporary folder, reads the zip
     * back and hex-encodes its bytes. The temporary folder is deleted in finally on both paths,
     * and on failure the row status and time are set and null is returned.
     */
    private String compress(LogRecorder errMsg, DynamicObject datapackettran, String datapacketNum, String filePath) {
        // 创建临时zip文件夹
        String zipPath = FileUtils.generateLocalPath();
        // 临时zip包
        File zipfile = FileUtils.createFile(zipPath + File.separator + datapacketNum + ".zip");
        // 临时zip文件夹路径（待删除）
        File file = FileUtils.checkAndCreateDir(zipPath);
        // 压缩并转为16进制字符串
        String data;
        // The byte buffer starts at 4 MiB and grows if the zip is larger; reading into it happens
        // only after toZip has written the zip through fos.
        try (FileOutputStream fos = new FileOutputStream(zipfile);
            FileInputStream fileInputStream = new FileInputStream(zipfile);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4194304);) {
            // 压缩：fos和filePath中为实际内容
            FileUtils.toZip(filePath, fos, false);
            // 转出二进制流：filezip为压缩后的全部内容
            FileUtils.inputStreamToOutputStream(fileInputStream, buffer);
            // 读取压缩包为二进制数据，转16进制
            byte[] datapacketBytes = buffer.toByteArray();
            data = Hex.encode(datapacketBytes);
        } catch (Exception e) {
            log.error("\u6253\u5305\u538b\u7f29\u5931\u8d25\u3002", e);
            errMsg.append(String.format(
                ResManager.loadKDString("\u4f20\u8f93\u5305 %s \u4f20\u8f93\u5931\u8d25\uff1a", "TransferDataPacketTask_10", "sys-ricc-platform",
                    new Object[0]),
                datapacketNum),
                e);
            datapackettran.set("transferstatus", "1");
            datapackettran.set(TRANSFERTIME, System.currentTimeMillis());
            return null;
        } finally {
            // 删除zip临时文件
            FileUtils.deleteLocalFile(file);
        }
        return data;
    }

    /**
     * Writes ricc_datapacket.json into the packet folder: the packet as a map with the
     * configuration list added to its sub-packet entries, the sub-packet hashes, the version
     * number and the source data center chain. Returns true on failure.
     */
    private boolean writeToJson(LogRecorder errMsg, DynamicObject iccDatapacket, String datapacketNum, String filePath,
        Map<String, String> mD5) {
        // json文件名称
        String fileName = "ricc_datapacket.json";
        // 传输包json内容转为map
        Map<String, Object> objectMap = DynamicObjectUtil.object2Map(iccDatapacket);
        // 放入配置清单
        PacketDownLoadUtil.writeConfig2Map((DynamicObjectCollection)iccDatapacket.get("subdatapacket"),
            (ArrayList)objectMap.get("subdatapacket"));
        // 放入子包sha256签名
        objectMap.putAll(mD5);

        // 添加版本号 number
        DynamicObject versionObject = iccDatapacket.getDynamicObject("packetversion");
        String versionNumber = null;
        if (versionObject != null) {
            versionNumber = versionObject.getString("number");
        }
        // Written as null when the packet has no version.
        objectMap.put("packetversion_number", versionNumber);
        // 增加来源数据中心信息
        EnvRoleEnum role = EnvRoleEnum.fromVal(SysParaUtil.getenvRole());
        String srcdatacenter = (String)objectMap.get("srcdatacenter");
        if (StringUtils.isEmpty(srcdatacenter)) {
            if (role != null) {
                objectMap.put("srcdatacenter", role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
            }
        } else {
            if (role != null) {
                objectMap.put("srcdatacenter",
                    srcdatacenter + "->" + role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
            }
        }

        String fullFilePath = filePath + File.separator + fileName;
        // 将数据写入json文件
        try {
            FileUtils.writeMap2File(fullFilePath, objectMap);
        } catch (Exception e) {
            log.error(e);
            errMsg.append(String.format(
                ResManager.loadKDString("\u4f20\u8f93\u5305\uff1a%s \u4fe1\u606f\u5199\u5165json\u6587\u4ef6\u5931\u8d25\u3002", "TransferDataPacketTask_11", "sys-ricc-platform",
                    new Object[0]),
                datapacketNum),
                e);
            return true;
        }
        return false;
    }

    /**
     * Downloads each sub-packet's first attachment into filePath under its file name and records
     * its SHA-256 in signMap. Failures append to errMsg and continue with the next row, so the
     * caller sees every failed row.
     */
    private void handleSubPackets(LogRecorder errMsg, String datapacketNum, String filePath,
        DynamicObjectCollection dCollection, Map<String, String> signMap) {
        // 作废的子传输包列表
        List<DynamicObject> invalidList = new ArrayList<>();
        for (int i = 0; i < dCollection.size(); i++) {
            // 单条子传输包
            DynamicObject row = dCollection.get(i);
            // 子传输包名称
            String subFileName = (String)row.get("filename");
            // 作废状态
            int status = row.getInt("entrystatus");
            // Rows whose entrystatus is 1 are not downloaded; they are gathered and removed after
            // the loop so the row numbers in the messages stay aligned with the displayed rows.
            if (status == 1) {
                log.info("\u5b50\u4f20\u8f93\u5305\u3010" + subFileName + "\u3011\u5df2\u4f5c\u5e9f\uff0c\u65e0\u9700\u8fdb\u884c\u4f20\u8f93\u3002");
                invalidList.add(row);
                continue;
            }

            // 子包附件
            DynamicObjectCollection fileDy = (DynamicObjectCollection)row.get("subdatapacketfile");
            // A row without an attachment is reported with its 1-based row number, for example the
            // third row as 3.
            if (Objects.isNull(fileDy) || fileDy.isEmpty()) {
                errMsg.append(String.format(
                    ResManager.loadKDString("\u4f20\u8f93\u5305 %1$s \u5b50\u4f20\u8f93\u5305\u7b2c%2$s\u884c\uff0c\u6587\u4ef6\u627e\u4e0d\u5230\uff01",
                        "TransferDataPacketTask_12", "sys-ricc-platform", new Object[0]),
                    datapacketNum, (i + 1)));
                continue;
            }
            // Only the first attachment of a row is used.
            DynamicObject dataPackage = fileDy.get(0);
            DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
            String fileUrl = (String)fileBaseDataId.get("url");
            // 校正文件地址
            String realFileUrl = CommonUtil.checkUrl(fileUrl);

            // 子包本地绝对路径
            File subZipFile = FileUtils.createFile(filePath + File.separator + subFileName);
            try (ByteArrayOutputStream by = FileUtils.getFileOutputStream(realFileUrl);
                FileOutputStream downloadFile = new FileOutputStream(subZipFile)) {
                downloadFile.write(by.toByteArray());
            } catch (IOException e) {
                log.error(e);
                errMsg.append(String.format(
                    ResManager.loadKDString("\u4f20\u8f93\u5305 %1$s \u5b50\u4f20\u8f93\u5305\u7b2c%2$s\u884c\uff0c\u5199\u5165\u4e34\u65f6\u6587\u4ef6\u5939\u5931\u8d25\u3002",
                        "TransferDataPacketTask_13", "sys-ricc-platform", new Object[0]),
                    datapacketNum, (i + 1)),
                    e);
                continue;
            }
            // 保存子包sha256签名
            String signStr = Sha256Util.fileToSha256(subZipFile);
            signMap.put(subFileName, signStr);
        }

        // 去除作废的子传输包
        dCollection.removeAll(invalidList);
    }

    /**
     * 获取任务进度条
     */
    public TransferPacketProgress getProcess() {
        // Created lazily on first use and then shared by all methods of this run, so every
        // progress report goes to the same taskId.
        if (transferProcess == null) {
            transferProcess = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferTaskName());
        }
        return transferProcess;
    }

}
