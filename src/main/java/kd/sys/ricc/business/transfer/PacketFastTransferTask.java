/*
 * Pushes each selected data packet to every chosen target data center through the online transfer
 * API, recording a log per attempt and task progress per packet. realExecute calls initTask, which
 * loads the packets and builds one login parameter map per target. It then calls
 * handleDataPackets, which for each packet and target writes a pre-log, zips and hex-encodes the
 * packet, calls the API and turns the returned code into a final log. successTransferCount is
 * reset per packet and raised by processApiResult; handleDataPackets compares it with the target
 * count to decide whether the packet failed. configLog and the progress object are shared by all
 * these steps.
 */
package kd.sys.ricc.business.transfer;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;

/**
 * <pre>
 *    快速传输任务
 * </pre>
 */
public class PacketFastTransferTask extends AbstractSerailTask {
    private static final Log log = LogFactory.getLog(PacketFastTransferTask.class);
    private static final String ZIP_SUFFIX = ".zip";
    private final ConfigLogImpl configLog = new ConfigLogImpl();
    /**
     * Created lazily by getProcess, which every progress call goes through.
     */
    private TransferPacketFastProgress transferProcess;
    private int selectedPacketCount = 0;
    /** 成功传输数量 */
    private int successTransferCount = 0;
    /**
     * Number of packets so far for which not every target succeeded; sent with each progress
     * update.
     */
    private int failPacketCount = 0;
    private DynamicObject[] selectedDataPackets;
    /**
     * Starts empty; getLoginParamList appends to this same list and returns it unchanged when no
     * targets are given.
     */
    private List<Map<String, Object>> loginParamList = new ArrayList<>(16);
    /**
     * Transfer type per target, read by position through the index counter in handleDataPackets.
     */
    private List<String> transferTypeList;

    /**
     * Optional map from target data center PK to an existing packet log ID, handed on to
     * preWriteLog.
     */
    private Object packetLogs;

    /**
     * initTask must fill selectedDataPackets, transferTypeList and loginParamList before
     * handleDataPackets reads them; complete() runs only if no exception escapes the loop.
     */
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // 初始化Task
        initTask(map);
        // 传输包
        handleDataPackets();
        // 完成传输
        getProcess().complete();
    }

    /**
     * 初始化Task
     */
    private void initTask(Map<String, Object> map){
        // 这里获取手动写入日志的packetLogId
        packetLogs = map.get("packetLogIdMap");

        // The selected rows arrive as a serialized ListSelectedRowCollection string; only their
        // primary keys are used to load full ricc_datapacket objects.
        String selectRowsStr = (String) map.get("selectRows");
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        DynamicObjectType dataPacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        selectedDataPackets = BusinessDataServiceHelper.load(primaryKeyValues,dataPacketType);
        // This count is the total shown in the title and in every progress update.
        selectedPacketCount = selectedDataPackets.length;
        String msgTpl = ResManager.loadKDString("共勾选 %1$s 个传输包。%n", "PacketFastTransferTask_2",
                "sys-ricc-platform");
        getProcess().feedbackTitle(String.format(msgTpl, selectedPacketCount));
        transferTypeList=(List<String>) map.get("transfertype");


        // 根据目标数据中心获取登录报文
        loginParamList=getLoginParamList(map);
    }

    /**
     * 获取登录报文，没有目标数据时直接返回已有的列表
     * @param map
     */
    private List<Map<String,Object>> getLoginParamList(Map<String,Object> map){
        // 多数据中心报文
        Object targetData = map.get("targetdata");
        // With no "targetdata" entry the list stays empty, so no transfer runs and, since 0
        // successes equal 0 targets, no packet is counted as failed.
        if(targetData==null){
            return loginParamList;
        }
        // Keys are data center IDs as decimal strings; values are the login user for that center.
        Map<String,String> targetDataMap=(Map<String,String>)targetData;
        // 获取目标数据中心的ID列表
        List<Long> targetDataCenterIdList = targetDataMap.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        // 直接遍历取到目标数据中心记录
        Map<Object, DynamicObject> targetDataCenterDymMap = BusinessDataServiceHelper.loadFromCache("ricc_destaccount", new QFilter("id", "in", targetDataCenterIdList).toArray());
        for (Map.Entry<String, String> targetDataEntry : targetDataMap.entrySet()) {
            Long targetDataCenterId = Long.valueOf(targetDataEntry.getKey());
            // 目标数据中心的登录用户
            String targetDataCenterUser = targetDataEntry.getValue();
            Map<String, Object> loginParamMap = new HashMap<>(6);
            // 获取目标数据中心实体
            DynamicObject targetDataCenter = targetDataCenterDymMap.get(targetDataCenterId);
            // Targets whose ID finds no loaded record are skipped and get no login parameters.
            if(targetDataCenter==null){
                continue;
            }
            // 地址(evnurl)
            loginParamMap.put("evnurl", targetDataCenter.getString("evnurl"));
            // key(appsecuret)
            loginParamMap.put("appsecuret", targetDataCenter.getString("appsecuret"));
            // user
            loginParamMap.put("targetdatacenteruser", targetDataCenterUser);
            // 目标环境
            loginParamMap.put("accountId",targetDataCenter.getString("number") );
            // 环境类型
            loginParamMap.put("evntype",targetDataCenter.getString("evntype") );
            // 目标环境PK
            loginParamMap.put("tarDataCenterPk",targetDataCenterId);
            // 加入到list中
            loginParamList.add(loginParamMap);
        }
        return loginParamList;
    }


    /**
     * 遍历选中的传输包
     */
    private void handleDataPackets(){
        for (int i = 0; i < selectedDataPackets.length; i++) {
            DynamicObject dataPacket = selectedDataPackets[i];
            // 初始化成功传输数量。
            successTransferCount=0;
            int index=0;
            for (Map<String, Object> loginParam : loginParamList) {
                // A fresh LogRecorder per attempt collects the messages written into that
                // attempt's log.
                LogRecorder errMsg = new LogRecorder();
                Object packetId = dataPacket.get("id");
                // 传输包编码
                String datapacketNum = dataPacket.getString("number");
                // 每一个传输包存在多个传输方案
                String transferType = transferTypeList.get(index);
                // 初始化日志
                beforePacketTransfer((Long)packetId, loginParam,transferType);
                DynamicObjectCollection subPackets = dataPacket.getDynamicObjectCollection("subdatapacket");
                // 如果传输包不存在数据，构建失败日志
                if (Objects.isNull(subPackets) || subPackets.isEmpty()){
                    // A missing or empty sub-packet collection is logged as 0 of 1 succeeded, and
                    // the API is not called.
                    errMsg.append(ResManager.loadKDString("传输包不存在子传输包。","PacketFastTransferTask_6", "sys-ricc-platform"));
                    configLog.afterWriteLog(1, 0, errMsg);
                    continue;
                }
                int subDataPacketSize = subPackets.size();
                // 日志值
                boolean needSyn = "transferandsyn".equals(transferType)||"onlysyn".equals(transferType);
                // Sync types log one item per sub-packet, others one item for the whole packet;
                // e.g. 5 sub-packets with onlysyn gives 5, with any other type 1.
                int totalInLog = needSyn ? subDataPacketSize : 1;
                // 打包压缩
                String dataStream = compressPacketToHexStr(dataPacket, datapacketNum, errMsg);
                // A null stream means zipping failed; the failure is logged over totalInLog items
                // and the next target is tried.
                if (dataStream == null) {
                    configLog.afterWriteLog(totalInLog, 0, errMsg);
                    index++;
                    continue;
                }
                // 调用在线增量传输接口
                Map<String,Object> response = invokeTransferApi(loginParam, dataStream,datapacketNum, errMsg,transferType);
                if (response != null){
                    // 处理调用返回
                    processApiResult(response,packetId,subDataPacketSize,totalInLog, errMsg);
                } else {
                    // A null map is logged as a failure using whatever invokeTransferApi appended
                    // to errMsg.
                    configLog.afterWriteLog(totalInLog, 0, errMsg);
                }
                index++;
            }
            // A packet counts as failed unless every target returned code 0 or 4; e.g. 3 targets
            // with 2 successes adds one to failPacketCount.
            if(successTransferCount!=loginParamList.size()){
                failPacketCount++;
            }
            // 传输执行进度，这里要展示成功和失败的。
            getProcess().feedbackProgress(selectedPacketCount,i + 1,failPacketCount);
        }
    }

    /**
     * 打包压缩
     * @param dataPacket DynamicObject
     * @param dataPacketNum String
     * @param errMsg LogRecorder
     * @return String
     */
    private String compressPacketToHexStr(DynamicObject dataPacket, String dataPacketNum, LogRecorder errMsg){
        String dataStream = null;
        try {
            // The zip is built under a generated local directory, which the finally block deletes
            // whether or not reading the file succeeds.
            String zipPath = FileUtils.generateLocalPath();
            File zipFileDir = FileUtils.checkAndCreateDir(zipPath);
            String zipName = dataPacketNum + ZIP_SUFFIX;
            String zipFilePath = DataPacketDownLoader.packetToZip(dataPacket, zipPath, zipName);
            try(InputStream inputStream = Files.newInputStream(Paths.get(zipFilePath))) {
                byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
                // The whole zip is read into memory and sent as a hex string, because the API
                // payload is a map of strings.
                dataStream = Hex.encode(dataPacketBytes);
            }finally{
                FileUtils.deleteLocalFile(zipFileDir);
            }
            return dataStream;
        } catch (Exception e){
            log.info("打包压缩失败。",e);
            String msgTpl = ResManager.loadKDString("传输包“%s”文件数据压缩失败，请联系管理员进行处理：", "PacketFastTransferTask_10",
                    "sys-ricc-platform");
            errMsg.append(String.format(msgTpl, dataPacketNum), e);
            return null;
        }
    }

    /**
     * 传输前填写日志
     * @param id long
     * @param loginParam Map<String, Object>
     * @param transferType String
     */
    private void beforePacketTransfer(long id, Map<String, Object> loginParam,String transferType){
        String tarLoginUser = loginParam.get("targetdatacenteruser").toString();
        // tarDataCenterPk is put into the map as a Long by getLoginParamList, so the cast unboxes
        // it.
        long tarDataCenterPk = (long) loginParam.get("tarDataCenterPk");
        // 获取 packetLogId
        Object packetLogId = null;
        // Without a packetLogs map, preWriteLog receives a null log ID.
        if(packetLogs!=null){
            // 由于他是一个Object类型的，所以我们这里需要转换一下
            Map<Long,Long> packetLogIdMap=(Map<Long,Long>)packetLogs;
            packetLogId=packetLogIdMap.get(tarDataCenterPk);
        }
        // transferandsyn is written with log type "5"; every other transfer type with "1".
        if("transferandsyn".equals(transferType)){
            configLog.preWriteLog("5", taskId, id, tarDataCenterPk, tarLoginUser,packetLogId);
        }
        else{
            configLog.preWriteLog("1", taskId, id, tarDataCenterPk, tarLoginUser,packetLogId);
        }
    }

    /**
     * 调用在线传输接口
     * @param loginParam Map<String, Object>
     * @param dataStream String
     * @param datapacketNum String
     * @param errMsg LogRecorder
     * @return Map<String, Object>
     */
    private Map<String,Object> invokeTransferApi(Map<String, Object> loginParam, String dataStream, String datapacketNum, LogRecorder errMsg, String transferType){
        Map<String,String> data = new HashMap<>(4);
        // The payload carries the hex data, the packet number and the transfer type as the API
        // method name.
        data.put("data",dataStream);
        data.put("packetNumber",datapacketNum);
        data.put("methodName",transferType);
        String response = null;
        try {
            response = ApiUtil.transfer(data,loginParam);
        } catch (Exception e){
            log.error("传输包编码："+datapacketNum+"类型："+transferTypeList+"，在线传输接口调用异常。", e);
            errMsg.append(ResManager.loadKDString("传输包在线传输发生异常：", "PacketFastTransferTask_8",
                    "sys-ricc-platform"), e);
            return null;
        }
        log.info("在线传输接口返回数据信息："+response);
        // The raw response is parsed as a JSON object into a plain Map whose "data" and "message"
        // keys processApiResult reads.
        return JSON.parseObject(response, Map.class);
    }

    /**
     * 处理调用接口后的结果
     * @param resp Map<String, Object>
     * @param packetId Object
     * @param subPacketSize int
     * @param errMsg LogRecorder
     */
    private void processApiResult( Map<String,Object> resp, Object packetId, int subPacketSize, int totalInLog, LogRecorder errMsg){
        // 0传输成功 1传输失败 3传输成功同步失败 4传输成功同步成功 其它为未知结果
        String transferResult = (String) resp.get("data");
        LogRecorder syncMessage;
        // 返回信息
        try {
            // The message is read as a serialized LogRecorder; if that fails, the raw value is
            // wrapped in a new LogRecorder so later steps still have text to log.
            syncMessage = SerializationUtils.fromJsonString((String)resp.get("message"), LogRecorder.class);
        } catch (Exception e) {
            log.error("转成LogRecorder对象失败。",e);
            syncMessage = new LogRecorder();
            // 构建失败信息
            syncMessage.append(resp.get("message"));
        }
        // 为空肯定是异常情况
        if (transferResult == null){
            // A missing result code is logged as a failure over totalInLog items, with the remote
            // message as the reason.
            String msgTpl = ResManager.loadKDString("传输失败，原因：%s", "PacketFastTransferTask_0",
                    "sys-ricc-platform");
            errMsg.append(String.format(msgTpl, syncMessage.getMessageStr()), syncMessage.getDevMessageStr());
            // 写入失败日志
            configLog.afterWriteLog(totalInLog,0, errMsg);
            return;
        }
        log.info("传输或同步设置最后状态："+transferResult);
        String entryLogsStr = syncMessage.getEntryLogs();
        int entrySynSuccessCount = 0;
        // 0传输成功 1传输失败 3传输成功同步失败 4传输成功同步成功 其它为未知结果
        switch (transferResult){
            // Code 0 logs 1 of 1 as success whatever the sub-packet count, clears the packet's
            // download record and counts the target as successful.
            case "0":
                errMsg.append(ResManager.loadKDString("传输成功。","PacketFastTransferTask_7", "sys-ricc-platform"));
                configLog.afterWriteLog(1, 1, errMsg);
                // 传输成功后清除记录
                afterDownload(packetId);
                successTransferCount++;
                break;
            // Code 1 writes the remote messages as a failure over totalInLog items.
            case "1":
                errMsg.append(syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
                configLog.afterWriteLog(totalInLog, 0, errMsg);
                break;
            // Code 3 clears the download record but does not count the target as a success; with
            // no entry logs the remote message is used and the success count stays 0.
            case "3":
                afterDownload(packetId);
                if(StringUtils.isEmpty(entryLogsStr)){
                    errMsg.append(syncMessage.getMessageStr(),syncMessage.getDevMessageStr());
                }else{
                    errMsg.append(ResManager.loadKDString("传输成功，同步失败。","PacketFastTransferTask_14", "sys-ricc-platform"));
                    errMsg.appendDev(syncMessage.getDevMessageStr());
                    entrySynSuccessCount = parseEntrySynLog(entryLogsStr);
                }
                configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
                break;
            // Code 4 replaces the message and counts the target as a success; e.g. 4 sub-packets
            // with 3 entries in status 1 logs 3 of 4.
            case "4":
                afterDownload(packetId);
                errMsg.setMessage(ResManager.loadKDString("传输成功，同步成功。","PacketFastTransferTask_15", "sys-ricc-platform"));
                entrySynSuccessCount = parseEntrySynLog(entryLogsStr);
                configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
                successTransferCount++;
                break;
            // Any other code is logged as a failure that names the code.
            default:
                String msgTpl = ResManager.loadKDString("出现未知返回结果：%s，请联系管理员。",
                        "PacketFastTransferTask_9", "sys-ricc-platform");
                errMsg.append(String.format(msgTpl, transferResult), syncMessage.getDevMessageStr());
                configLog.afterWriteLog(totalInLog, 0, errMsg);
                break;
        }
    }

    @Override
    public TransferPacketFastProgress getProcess() {
        // Created on first use, so the title feedback in initTask already has a progress object.
        if (transferProcess == null) {
            transferProcess = new TransferPacketFastProgress(taskId, CommonConstant.getMsgTransferTaskName());
        }
        return transferProcess;
    }

    private void afterDownload(Object packetId){
        // CommonUtil.afterDownload takes a list, so the single ID is wrapped.
        List<Object> addDownloadPacketList = new ArrayList<>(1);
        // 最后参与更新状态
        addDownloadPacketList.add(packetId);
        // 传输成功后清除记录
        CommonUtil.afterDownload(addDownloadPacketList);
    }

    private int parseEntrySynLog(String entryLogsStr){
        // 解析同步日志成功实体数量
        int successEntryCount = 0;
        // A null or empty string returns 0 without calling configLog.
        if(!StringUtils.isEmpty(entryLogsStr)){
            // Entries are deserialized with the row type of the synlogentry collection, taken from
            // a new blank ricc_log object.
            Object[] entryLogs = DynamicObjectSerializeUtil.deserialize(entryLogsStr, BusinessDataServiceHelper
                    .newDynamicObject("ricc_log").getDynamicObjectCollection("synlogentry").getDynamicObjectType());
            for (Object entryLogObj : entryLogs) {
                DynamicObject entryLog =(DynamicObject) entryLogObj;
                String entrySynStatus = entryLog.getString("entrysynstatus");
                String entryLogTag = entryLog.getString("synlog_tag");
                int entrySuccessCount = entryLog.getInt("entrysuccesscount");
                int entryFailedCount = entryLog.getInt("entryfailedcount");
                // Only status "1" counts; e.g. statuses 1, 0, 1 return 2, yet every entry is
                // passed to buildEntrySyncLogWithMsg.
                if ("1".equals(entrySynStatus)) {
                    successEntryCount++;
                }
                int seq = entryLog.getInt("seq");
                // 写入同步日志实体的失败原因
                configLog.buildEntrySyncLogWithMsg(entrySynStatus, entryLogTag, seq, entrySuccessCount, entryFailedCount);
            }
        }
        return successEntryCount;
    }

}
