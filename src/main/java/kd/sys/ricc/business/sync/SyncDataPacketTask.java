/*
 * Runs a scheduled task that imports the sub-packets of user-selected transfer packets and records
 * each packet's sync state. realExecute loads the selected packets and resolves each sub-packet's
 * configuration or base data item into a guide map keyed by item number. It then calls
 * processPacket for each packet, which uses processSubPacket to check, dependency-order and
 * dispatch each sub-packet to SubDataPacketDispatch.importPacket. Run-wide counters in instance
 * fields feed the shared progress object after each step. All packets are saved together at the
 * end with the "sync" option set.
 */
package kd.sys.ricc.business.sync;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.transfer.TransferPacketProgress;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 【定时任务】同步传输包的任务类
 */
public class SyncDataPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(SyncDataPacketTask.class);

    /**
     * 页面选择行参数名称
     */
    private static final String CUSTPARAM_SELECTROWS = "selectRows";
    /**
     * Fields loaded for each packet header and its sub-packet entries. Every entry field read in
     * processPacket, processSubPacket and DataPacketHelper.getFileUrl must be listed here, or the
     * loaded objects will not carry it.
     */
    private static final String SELECT_FILEDS = "syncstate,packettype,number,name,synmode,status," +
            "subdatapacket.subpackettype, subdatapacket.bizobject," +
            "subdatapacket.relylevel,subdatapacket.filename,subdatapacket.subdatapacketfile," +
            "subdatapacket.entrysyncstate,subdatapacket.entryupdatetime,subdatapacket.seq," +
            "subdatapacket.entrystatus,subdatapacket.packetnum,subdatapacket.custparam,subdatapacket.custparam_tag," +
            "createtime,lockedstatus";
    private static final String BIZOBJECT = "bizobject";

    /**
     * Created lazily by getSyncProgress with the current taskId, so it must not be touched before
     * genTaskId has run.
     */
    private TransferPacketProgress syncProgress;
    /**
     * 写日志
     */
    private final ConfigLogImpl configLog = new ConfigLogImpl();

    /**
     * Run-wide counters shared by realExecute, processPacket and processSubPacket and sent as a
     * group to feedbackProgress. subTotal counts every entry of the loaded packets, including rows
     * later skipped.
     */
    private int subTotal = 0;
    private int selectedPacket = 0;
    /**
     * totalSuccessCount counts packets whose sub-packets all succeeded. totalSubSuccessCount
     * counts sub-packets that succeeded, plus those skipped as invalid or already synced.
     */
    private int totalSuccessCount = 0;
    private int totalSubSuccessCount = 0;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // The task id must exist before getSyncProgress is first called, because the progress
        // object is built with it. It is also put into the map so the caller can read it back.
        genTaskId();
        map.put("taskId", taskId);

        // The selected rows arrive as a serialized ListSelectedRowCollection string. An empty
        // value ends the run through the progress fail message, with no packets loaded or saved.
        String selectRowsStr = (String) map.get(CUSTPARAM_SELECTROWS);
        if (StringUtils.isEmpty(selectRowsStr)) {
            getSyncProgress().fail(ResManager.loadKDString("请选择需要同步传输包!", "SyncDataPacketTask_0", "sys-ricc-platform", new Object[0]));
            return;
        }

        // 反序列化选中行
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        DynamicObject[] dataPackets = this.querySyncData(listSelectedRows.getPrimaryKeyValues());
        if (dataPackets == null || dataPackets.length == 0) {
            getSyncProgress().fail(ResManager.loadKDString("勾选数据不存在！请确认!", "SyncDataPacketTask_1", "sys-ricc-platform", new Object[0]));
            return;
        }
        // 子传输包总数
        subTotal = this.getTotalSubPacket(dataPackets);
        selectedPacket = dataPackets.length;
        // 子传输包对应的配置项和基础资料项
        LinkedHashMap<String, DynamicObject> guides = this.getGuides(dataPackets);
        getSyncProgress().feedbackTitle(String.format(ResManager.loadKDString("共勾选 %1$s 个传输包，包含 %2$s 个子传输包。%n",
                "SyncDataPacketTask_2", "sys-ricc-platform", new Object[0]), selectedPacket, subTotal));
        // Reset here because the task object keeps these fields between calls of realExecute.
        totalSuccessCount = 0;
        totalSubSuccessCount = 0;
        // 更新进度
        for (DynamicObject packet : dataPackets) {
            // Progress is reported before and after each packet so the display moves even when a
            // packet returns early.
            getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            this.processPacket(packet, guides, String.valueOf(map.get("pageId")));
            getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
        }
        // 更新完成后保存传输包的同步状态
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("sync", Boolean.TRUE.toString());
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", dataPackets, operateOption);
        // On failure, the save message and every error or validation message are joined, logged
        // and reported through fail. complete() is still called after that.
        if (!operationResult.isSuccess()) {
            StringBuilder saveMsg = new StringBuilder(ResManager.loadKDString("勾选的传输包保存失败，数据可能已经同步成功，但是传输包状态修改失败，具体原因：",
                    "SyncDataPacketTask_3", "sys-ricc-platform", new Object[0]));
            saveMsg.append(operationResult.getMessage());
            operationResult.getAllErrorOrValidateInfo().forEach((x) -> {
                saveMsg.append(x.getMessage());
            });
            logger.info(saveMsg.toString());
            getSyncProgress().fail(saveMsg.toString());
        }
        getSyncProgress().complete();
    }

    /**
     * 生成任务id
     */
    private void genTaskId() {
        // Only generates an id when none is set yet, so a taskId assigned beforehand is kept.
        if (taskId == null) {
            setTaskId(String.valueOf(DB.genGlobalLongId()));
        }
    }

    public void processPacket(DynamicObject packet,
                              Map<String, DynamicObject> guideMap,
                              String pageId) {
        LogRecorder errorMsg = new LogRecorder();

        String packetName = packet.getString("name");
        String packetNumber = packet.getString("number");

        // Opens the log record for this packet. Every path below closes it, either with
        // afterWriteLog on an early return or with afterWriteEntryLog at the end.
        configLog.preWriteLog("0", taskId, (Long) packet.getPkValue(), 0L, "", null);

        String syncMod = packet.getString("synmode");
        DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
        // A packet without entries counts as neither a success nor a failure in the run counters,
        // and its syncstate is left unchanged.
        if (subDataPackets.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("传输包【%1$s | %2$s】导入失败，原因如下：%n 不存在子传输包。", "SyncDataPacketTask_4",
                    "sys-ricc-platform", new Object[0]), packetNumber, packetName));
            configLog.afterWriteLog(0, 0, errorMsg);
            return;
        }

        int subDataPacketSize = subDataPackets.size();
        String status = packet.getString("status");

        // Whether a packet in this status may be synced is decided by a system parameter. When it
        // is refused, all entries are logged as not succeeded and the packet's state is left
        // unchanged.
        if (!SysParaUtil.isAllowUploadWithPacketStatus(status)) {
            errorMsg.append(String.format(ResManager.loadKDString("【%1$s | %2$s】导入失败，原因如下：%n 当前环境不允许同步非审核状态传输包。",
                    "SyncDataPacketTask_5", "sys-ricc-platform", new Object[0]), packetNumber, packetName));
            configLog.afterWriteLog(subDataPacketSize, 0, errorMsg);
            return;
        }
        int successCount = this.processSubPacket(subDataPackets, syncMod, guideMap, pageId);

        errorMsg.setEndTime(System.currentTimeMillis());

        // syncstate is derived from how many entries succeeded. With 4 entries, 4 successes give
        // "1" and add one to totalSuccessCount, 2 give "3", and 0 give "2". Skipped invalid or
        // already-synced entries count as successes here.
        if (successCount == subDataPacketSize) {
            totalSuccessCount++;
            packet.set("syncstate", "1");
        }

        if (successCount > 0 && successCount < subDataPacketSize) {
            packet.set("syncstate", "3");
        }

        if (successCount == 0) {
            packet.set("syncstate", "2");
        }

        // A packet in status "C" is marked locked after a sync attempt, whatever the result.
        if (StringUtils.equals(status, "C")) {
            packet.set("lockedstatus", PacketLockEnum.IS_LOCKED.getVal());
        }

        // The title is prepended only when something was appended to errorMsg. It says "all" when
        // no entry succeeded and "partial" otherwise.
        if (errorMsg.length() > 0) {
            String title = String.format(ResManager.loadKDString("传输包【%1$s | %2$s】导入%3$s失败，原因如下：%n", "SyncDataPacketTask_6",
                    "sys-ricc-platform", new Object[0]), packetNumber, packetName, (successCount == 0 ? ResManager.loadKDString("全部", "SyncDataPacketTask_7", "sys-ricc-platform", new Object[0]) : ResManager.loadKDString("部分", "SyncDataPacketTask_15", "sys-ricc-platform", new Object[0])));
            errorMsg.insert(0, title);
        }
        getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
        // 写日志
        configLog.afterWriteEntryLog(subDataPacketSize, successCount, errorMsg);
    }

    /**
     * 处理子传输包
     *
     * @return 同步成功的子传输包数量
     */
    public int processSubPacket(DynamicObjectCollection subDataPackets,
                                String syncMod,
                                Map<String, DynamicObject> guideMap,
                                String pageId) {
        // Counts only the entries of this packet, while totalSubSuccessCount keeps growing across
        // the whole run.
        int successCount = 0;
        // 子传输包按依赖排序
        DynamicObjectCollection newSubDataPackets = sortSubDataPacketForRely(subDataPackets, guideMap);

        for (DynamicObject row : newSubDataPackets) {
            int seq = row.getInt("seq");
            DynamicObject type = (DynamicObject) row.get(BIZOBJECT);
            String fileName = row.getString("filename");
            String fileUrl = DataPacketHelper.getFileUrl(row);
            String subEntryStatus = (String) row.get("entrystatus");
            String subEntrySynStatus = row.getString("entrysyncstate");
            // A false result here means the entry is invalid or already synced. Such rows count as
            // successes with no import.
            boolean validateStatus = this.validateSubPacketStatusBeforeSync(subEntryStatus, subEntrySynStatus, seq);
            if (!validateStatus) {
                totalSubSuccessCount++;
                successCount++;
                continue;
            }
            // A row with no file name or file URL is logged as failed. It counts toward neither
            // success total, and its entrysyncstate is left as it was.
            boolean validateFile = this.validateSubPacketFileBeforeSync(fileName, fileUrl, seq);
            if (!validateFile) {
                continue;
            }
            String msg = null;
            // 开始同步
            row.set("entrysyncstate", "2");
            row.set("entryupdatetime", System.currentTimeMillis());

            String guideNumber = type.getString("number");
            // Any subpackettype other than "ricc_configitems" is dispatched as base data.
            String packetType = "ricc_configitems".equals(row.getString("subpackettype")) ?
                    DataPacketTypeEnum.CONFIG.getVal() : DataPacketTypeEnum.BASEDATA.getVal();

            Map<String, Object> param = new HashMap<>(8);
            param.put("fileUrl", fileUrl);
            param.put("fileName", fileName);
            // The guide loaded in getGuides for this sub-packet's business object number is passed
            // to the importer.
            param.put("guideInfo", guideMap.get(guideNumber));
            param.put("synmode", syncMod);
            param.put("pageId", pageId);
            int entrySuccessCount = 0;
            int entryFailedCount = 0;
            SdpOutputParams sdpOutputParams = null;
            try {
                // 高级参数
                String custparamStr = row.getString("custparam_tag");
                // The advanced parameters are stored as JSON text in custparam_tag and parsed into
                // a map.
                Map<String, Object> custParam = (Map<String, Object>) JSON.parse(custparamStr);
                param.put("custparam", custParam);
                sdpOutputParams = SubDataPacketDispatch.importPacket(packetType, param);
                // 读取返回的成功和失败数量
                Map<String, Object> returnData = sdpOutputParams.getParam();
                Object successObj = returnData.get("successCount");
                Object failedObj = returnData.get("failedCount");
                // The counts are read only when both are present, otherwise both stay 0. A
                // non-integer value would throw inside the try and be handled as a failed import.
                if (!Objects.isNull(successObj) && !Objects.isNull(failedObj)) {
                    entrySuccessCount = (int) successObj;
                    entryFailedCount = (int) failedObj;
                }

            } catch (Exception e) {
                logger.error("同步失败: ", e);
                String msgTpl = ResManager.loadKDString("同步失败:%s", "SyncDataPacketTask_9", "sys-ricc-platform", new Object[0]);
                msg = String.format(msgTpl, e.getMessage());
                configLog.buildEntrySyncLogWithException("2", msg, e, seq, entrySuccessCount, entryFailedCount);
                continue;
            }

            // A normal return can still be a failure. The importer's user message and developer
            // detail are logged as the entry's error.
            if (!sdpOutputParams.isSuccess()) {
                String errorMsg = sdpOutputParams.getErrorStr();
                String stackTrace = sdpOutputParams.getDevErrorStr();
                configLog.buildEntrySyncLogWithException("2", errorMsg, stackTrace, seq, entrySuccessCount, entryFailedCount);
                continue;
            }
            // 同步标志完成
            row.set("entrysyncstate", "1");
            totalSubSuccessCount++;
            getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            successCount++;
            // 保存后写同步日志
            if (StringUtils.equals(guideNumber, "ai_vchtemplate_configs")) {
                entrySuccessCount = row.getInt("packetnum");
            }
            configLog.buildEntrySyncLogWithMsg("1", sdpOutputParams.getErrorStr(), seq, entrySuccessCount, entryFailedCount);
        }
        return successCount;
    }

    /**
     * Builds the processing order for the entries. Base data entries with no matching
     * configuration item come first, in their original order. After them come entries in the
     * dependency order from sortDependencies.
     */
    private DynamicObjectCollection sortSubDataPacketForRely(DynamicObjectCollection subDataPackets, Map<String, DynamicObject> guideMap) {
        // 收集预置的基础资料项id
        List<Object> baseDataIds = new ArrayList<>(10);
        // Preset base data items are also loaded as "ricc_configitems" under the same primary key,
        // so that their dependency list can be read.
        for (DynamicObject subDataPacketRow : subDataPackets) {
            String subPacketType = subDataPacketRow.getString("subpackettype");
            DynamicObject bizObject = subDataPacketRow.getDynamicObject("bizobject");
            DynamicObject baseData = guideMap.get(bizObject.getString("number"));
            if (StringUtils.equals("ricc_basedata_item", subPacketType)) {
                // Only rows of type "ricc_basedata_item" reach this lookup, and the guide for that
                // number must be in guideMap.
                boolean isPreset = baseData.getBoolean("ispreset");
                if (isPreset) { // 预置项目型基础资料
                    Object baseDataId = baseData.getPkValue();
                    baseDataIds.add(baseDataId);
                }
            }
        }

        // 将列表型基础资料转成配置项对象
        Map<Object, DynamicObject> configDataMap = new HashMap<>(16);
        if (!baseDataIds.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("ricc_configitems");
            DynamicObject[] loadConfigData = BusinessDataServiceHelper.load(baseDataIds.toArray(), type);
            for (DynamicObject configItem : loadConfigData) {
                configDataMap.put(configItem.getPkValue(), configItem);
            }
        }

        // 排序映射
        Map<Object, List<Object>> sortMap = new LinkedHashMap<>(16);
        DynamicObjectCollection newSubDataPacket = new DynamicObjectCollection();
        for (DynamicObject subDataPacketRow : subDataPackets) {
            String subPacketType = subDataPacketRow.getString("subpackettype");
            DynamicObject bizObject = subDataPacketRow.getDynamicObject("bizobject");
            String number = bizObject.getString("number");
            DynamicObject configItem = guideMap.get(number);
            // Configuration items add their own dependency list under their primary key.
            if (StringUtils.equals("ricc_configitems", subPacketType)) {
                List<Object> nodes = this.getRelyList(configItem);
                sortMap.put(configItem.getPkValue(), nodes);
                continue;
            }
            Object baseDataId = configItem.getPkValue();
            DynamicObject baseDataShiftItem = configDataMap.get(baseDataId);
            // Non-preset base data items, or preset ones with no configuration record of the same
            // key, have no dependencies and are appended at once.
            if (baseDataShiftItem == null) {
                newSubDataPacket.add(subDataPacketRow);
                continue;
            }
            List<Object> nodes = this.getRelyList(baseDataShiftItem);
            sortMap.put(configItem.getPkValue(), nodes);
        }
        // sortList can contain primary keys of dependencies that are not in this packet. Those
        // match no row and add nothing. Each row is added once per time its business object key
        // appears in sortList.
        List<Object> sortList = this.sortDependencies(sortMap);
        for (Object itemPk : sortList) {
            subDataPackets.forEach((row) -> {
                DynamicObject bizObject = row.getDynamicObject("bizobject");
                Object rowItemPk = bizObject.getPkValue();
                if (ObjectUtils.nullSafeEquals(itemPk, rowItemPk)) {
                    newSubDataPacket.add(row);
                }
            });
        }

        return newSubDataPacket;
    }

    /**
     * 根据依赖关系排序
     */
    public List<Object> sortDependencies(Map<Object, List<Object>> dependencies) {
        // Builds a depth-first post-order, so each key comes after everything it depends on. For
        // {A:[B], B:[C], D:[]}, A visits B, then B visits C, giving [C, B, A, D]. Keys are visited
        // in the map's order, which for a LinkedHashMap is insertion order.
        List<Object> result = new ArrayList<>(10);
        Set<Object> visited = new HashSet<>(16);
        for (Object key : dependencies.keySet()) {
            if (!visited.contains(key)) {
                // 递归深度优先遍历
                this.loopSort(key, dependencies, result, visited);
            }
        }
        return result;
    }

    /**
     * 递归深度优先遍历
     */
    private void loopSort(
            Object node,
            Map<Object, List<Object>> dependencies,
            List<Object> result,
            Set<Object> visited) {
        // The node is marked visited before its dependencies are followed, so a cycle such as
        // A→B→A ends the recursion instead of looping. Each node is added to result only once.
        visited.add(node);
        List<Object> relyItems = dependencies.get(node);
        // A node that is not a key in the map, such as a dependency outside this packet, has no
        // list and is added as a leaf.
        if (relyItems != null) {
            for (Object dependency : relyItems) {
                if (!visited.contains(dependency)) {
                    this.loopSort(dependency, dependencies, result, visited);
                }
            }
        }
        result.add(node);
    }

    private List<Object> getRelyList(DynamicObject bizObject) {
        // The returned list holds the primary keys of the items in the relyitementry entries,
        // which sortDependencies matches against the keys of sortMap.
        DynamicObjectCollection relyItemEntry = bizObject.getDynamicObjectCollection("relyitementry");
        List<Object> nodes = new ArrayList<>(10);
        for (DynamicObject itemRelyRow : relyItemEntry) {
            Object relyNumber = itemRelyRow.getDynamicObject("relyitem").getPkValue();
            nodes.add(relyNumber);
        }
        return nodes;
    }

    public TransferPacketProgress getSyncProgress() {
        if (syncProgress == null) {
            syncProgress = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferPacketName());
        }
        return syncProgress;
    }

    /**
     * 加载需要同步的数据包
     */
    private DynamicObject[] querySyncData(Object[] selectPackets) {
        // The selected ids are combined with a condition that the sub-packet entry status is
        // NORMAL. Results are ordered by packet type descending and then by number ascending,
        // which sets the order in which packets are processed.
        QFilter qFilter = new QFilter("id", "in", selectPackets)
                .and(new QFilter("subdatapacket.entrystatus", "=", PacketEntryStatusEnum.NORMAL.getVal()));
        return BusinessDataServiceHelper.load(
                "ricc_datapacket",
                SELECT_FILEDS,
                qFilter.toArray(),
                "packettype desc,number asc"
        );
    }

    /**
     * 需要处理的传输包单据和行总数
     */
    public int getTotalSubPacket(DynamicObject[] selectDataPacket) {
        int total = 0;
        for (DynamicObject dynamicObject : selectDataPacket) {
            DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
            total += dCollection.size();
        }
        return total;
    }


    /**
     * Base data items and configuration items are put into one map keyed by number. Configuration
     * items are loaded second, so a configuration item replaces a base data item that has the same
     * number.
     */
    private LinkedHashMap<String, DynamicObject> getGuides(DynamicObject[] packets) {
        // 需要处理的配置项
        Set<Object> bdItemIds = new HashSet<>();
        Set<Object> configIds = new HashSet<>();
        // 根据类型分别收集对应的单据id
        for (DynamicObject packet : packets) {
            String packetNumber = packet.getString("number");
            DynamicObjectCollection packetEntryRows = packet.getDynamicObjectCollection("subdatapacket");
            for (DynamicObject row : packetEntryRows) {
                String subPacketType = row.getString("subpackettype");
                DynamicObject bizObject = row.getDynamicObject(BIZOBJECT);
                // An entry without a business object stops the whole run with an exception that
                // names the packet, before any packet is processed.
                if (Objects.isNull(bizObject)) {
                    throw new RiccBizException(
                            String.format(ResManager.loadKDString("传输包%s分录存在脏数据，无法识别子包类型，请检查",
                                    "SyncDataPacketTask_10", "sys-ricc-platform", new Object[0]), packetNumber)
                    );
                }
                Object bizObjectId = bizObject.getPkValue();
                // Entries of any other subpackettype are not collected, so no guide is loaded for
                // them.
                if ("ricc_basedata_item".equals(subPacketType)) {
                    bdItemIds.add(bizObjectId);
                } else if ("ricc_configitems".equals(subPacketType)) {
                    configIds.add(bizObjectId);
                }
            }
        }
        // 获取单据信息
        LinkedHashMap<String, DynamicObject> guides = new LinkedHashMap<>();
        // 加载所有需要处理的列表单据
        if (!bdItemIds.isEmpty()) {

            QFilter qFilter = new QFilter("id", "in", bdItemIds);
            DynamicObject[] bdItems = BusinessDataServiceHelper.load(
                    "ricc_basedata_item",
                    "id,number,name,page.number,page.modeltype,pagetype, custompage, page.bizappid.number , canexcel,importtemplateid,pageenterparam,ispreset",
                    qFilter.toArray(),
                    null
            );
            for (DynamicObject bdItem : bdItems) {
                guides.put(bdItem.getString("number"), bdItem);
            }
        }
        // 加载所有需要处理的配置项
        if (!configIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", configIds);
            DynamicObject[] configs = BusinessDataServiceHelper.load(
                    "ricc_configitems",
                    "id,number,name,page.number,page.modeltype modeltype,pagetype, custompage, page.bizappid, page.basedatafield.number, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,relyitementry.relyitem,conditionmustfield, coverinfo, istransferattach, attachmentfield",
                    qFilter.toArray(),
                    null
            );
            for (DynamicObject config : configs) {
                guides.put(config.getString("number"), config);
            }
        }
        return guides;
    }

    private boolean validateSubPacketStatusBeforeSync(
            String subEntryStatus,
            String subSynstatus,
            int seq) {
        String msg = null;
        // 确认当前传输包是否为无效的,不作更新
        if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), subEntryStatus)) {
            msg = ResManager.loadKDString("子传输包已废弃，视为同步完成，跳过执行。", "SyncDataPacketTask_11", "sys-ricc-platform", new Object[0]);
            configLog.buildEntrySyncLogWithMsg(" ", msg, seq, 0, 0);
            return false;
        }
        // 如果已经同步成功过,那么跳过
        if (StringUtils.equals("1", subSynstatus)) {
            msg = ResManager.loadKDString("子传输包已经同步成功过，跳过执行。", "SyncDataPacketTask_12", "sys-ricc-platform", new Object[0]);
            configLog.buildEntrySyncLogWithMsg("1", msg, seq, 0, 0);
            return false;
        }
        return true;
    }

    private boolean validateSubPacketFileBeforeSync(
            String fileName,
            String fileUrl,
            int seq) {
        String msg;
        // 校验是否能获取到文件名称
        if (StringUtils.isBlank(fileName)) {
            msg = ResManager.loadKDString("无法获取子传输包文件名。", "SyncDataPacketTask_13", "sys-ricc-platform", new Object[0]);
            configLog.buildEntrySyncLogWithMsg("2", msg, seq, 0, 0);
            return false;
        }
        // 获取不到文件时跳过
        if (fileUrl == null) {
            msg = ResManager.loadKDString("找不到子传输包文件。", "SyncDataPacketTask_14", "sys-ricc-platform", new Object[0]);
            configLog.buildEntrySyncLogWithMsg("2", msg, seq, 0, 0);
            return false;
        }
        return true;
    }
}
