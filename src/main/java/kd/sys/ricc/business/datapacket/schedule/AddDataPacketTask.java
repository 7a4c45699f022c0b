/*
 * Runs a scheduled task that adds records to a chosen data transfer packet. realExecute reads the
 * task parameters and resolves the target packet. It then takes one of three paths: a metadata
 * export of selected applications, a per-creating-organization export for ai_vchtemplate, or the
 * general export through SubDataPacketDispatch. All paths report through one lazily created
 * AddPacketProgress, which pushes progress, failure and completion to the task record. For the
 * direct-add pack mode, a business log entry is opened before the export and closed with counts
 * afterwards through the shared ConfigLog.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description 添加到传输包任务执行类
 **/
public class AddDataPacketTask extends AbstractSerailTask {

    /**
     * 日志打印
     */
    private static final Log logger = LogFactory.getLog(AddDataPacketTask.class);
    /**
     * 元数据的标识
     */
    private static final String RICC_METADATA_EXPORT = "ricc_metadata_export";
    /**
     * 添加到传输包任务进度任务器
     */
    private AddPacketProgress addPacketProgress;
    /**
     * 业务日志Service对象
     */
    private final ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // The custom parameter map is the one carried in the task parameters when present, so the
        // filters, org and org_number keys put into it later reach every export call that receives
        // it.
        Map<String, Object> custParam = getCustParam(map);
        String filterStr = ((String) map.get("filters"));
        custParam.put("filters", filterStr);
        String formId = (String) map.get("formId");
        Object selectGuideId = map.get("guideId");
        String pageId = (String) map.get("parentPageId");
        String packMode = (String) map.get("packmode");
        String packetType = (String) map.get("packettype");
        // 获取传输包
        ListSelectedRow selectedPacket = getSelectedPacket(map);
        // Without a target packet nothing can be exported, so the task is marked failed and
        // returns before any business log entry is opened.
        if (selectedPacket == null) {
            String msg = ResManager.loadKDString("添加到传输包失败, 请先创建或选择传输包再执行任务", "AddDataPacketTask_0",
                    "sys-ricc-platform");
            logger.error("AddDataPacketTask.getSelectedPacket.error:配置项id:" + selectGuideId + msg);
            this.getAddPacketProgress().fail(msg);
            return;
        }

        // 前置生成日志id
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            // The log entry is opened with type "3" against the packet id so that addLog can close
            // it with counts at the end of this method.
            configLog.preWriteLog("3", this.taskId, (Long) selectedPacket.getPrimaryKeyValue(),
                    0L, "", null);
        }

        // 元数据导出
        if (RICC_METADATA_EXPORT.equals(formId)) {
            // Metadata export skips the row selection and progress initialisation below and
            // completes the task on its own.
            metadataPacket(pageId, selectedPacket);
            return;
        }

        // 选择数据
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        String selectedDataStr = ((String) map.get("selectedData"));
        // A missing or empty selectedData leaves an empty collection, so progress starts at 0 of
        // 0.
        if (!StringUtils.isEmpty(selectedDataStr)) {
            listSelectedRows = ListSelectedRowCollection.deSerialize(((String) map.get("selectedData")));
        }
        // 进度初始化
        this.getAddPacketProgress().feedbackProgress(listSelectedRows.size(), 0);

        // 执行子导出
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        sdpOutputParams.setSuccess(false);
        StringBuilder errMessage = new StringBuilder();
        if (StringUtils.equals("ai_vchtemplate", formId)) {
            // 支持按组织分别添加到数据传输包
            QFilter[] filter = StringUtils.isBlank(filterStr) ? new QFilter[0] : new QFilter[]{QFilter.fromSerializedString(filterStr)};
            DynamicObjectCollection queryData = QueryServiceHelper.query(formId, "id,number,name,createorg,createorg.number", filter);
            // When the filter matches nothing, the export falls back to the rows the user
            // selected.
            if (queryData.isEmpty()) {
                // 无查询数据时按选择数据执行子导出
                sdpOutputParams = getSubDataPacks(custParam, selectGuideId, pageId, packetType, selectedPacket, listSelectedRows, sdpOutputParams, errMessage);
            } else {
                // 按创建组织分组数据包
                List<DynamicObject> subDataPackets = new ArrayList<>(10);
                sdpOutputParams = processGroupedData(custParam, selectGuideId, pageId, packetType, selectedPacket, queryData, subDataPackets);
                sdpOutputParams.setEndTime();
                // 只有全部组织都导出成功才会统一保存一次数据包
                long createOrgCount = queryData.stream().map(l -> l.getLong("createorg")).distinct().count();
                if (createOrgCount == subDataPackets.size()) {
                    // No single sub-packet is passed here because the list of per-organization
                    // packets is non-empty, so the save takes the batch path.
                    saveSubDataPackets(selectedPacket, sdpOutputParams, null, subDataPackets);
                }
            }
        } else {
            // 其他类型走通用导出流程
            sdpOutputParams = getSubDataPacks(custParam, selectGuideId, pageId, packetType, selectedPacket, listSelectedRows, sdpOutputParams, errMessage);
        }

        // 写入业务日志
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            // 取进度总数与选择行数中的较大者作为总数
            int total = addPacketProgress.getProgressTotalCount();
            int selectRows = listSelectedRows.size();
            // For example, if the export reported a total of 12 for 5 selected rows, the log total
            // is 12.
            total = total > selectRows ? total : selectRows;
            addLog(total, sdpOutputParams.getLogRecordBuilder());
        }
        // 进度回写
        this.getAddPacketProgress().complete();
    }

    /**
     * <p>Description: 执行子导出并保存结果.</p>
     * @return SdpOutputParams
     */
    private SdpOutputParams getSubDataPacks(Map<String, Object> custParam, Object selectGuideId, String pageId,
                                            String packetType, ListSelectedRow selectedPacket,
                                            ListSelectedRowCollection listSelectedRows,
                                            SdpOutputParams sdpOutputParams,
                                            StringBuilder errMessage) {
        // If an exception is thrown, the caller's params object is kept and its success flag stays
        // false, so the failure branch below also runs after handleException.
        try {
            sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket,
                    listSelectedRows, pageId, custParam,getAddPacketProgress());
        }catch (Exception e) {
            handleException(e, sdpOutputParams);
        }
        sdpOutputParams.setEndTime();

        if (!sdpOutputParams.isSuccess()) {
            handleFailure(sdpOutputParams, errMessage);
        } else {

            DynamicObject subDataPacket = (DynamicObject) (sdpOutputParams.getParam().get("subDataPacket"));
            // Dependent base-data packets and multi-packets are optional outputs of the export,
            // and a missing key falls back to an empty list.
            List<DynamicObject> relyPacketList = (List<DynamicObject>) (sdpOutputParams.getParam().getOrDefault("relyBdPacketList",
                    Collections.emptyList()));
            List<DynamicObject> multiPacketList = (List<DynamicObject>) (sdpOutputParams.getParam().getOrDefault("multiDataPacketList",
                    Collections.emptyList()));
            // The final list holds the dependent packets, then the multi-packets, then the main
            // sub-packet last. When dependents exist, the list from the export result is extended
            // in place.
            if (!relyPacketList.isEmpty()) {
                relyPacketList.addAll(multiPacketList);
                relyPacketList.add(subDataPacket);
            } else {
                relyPacketList = new ArrayList<>(multiPacketList);
                relyPacketList.add(subDataPacket);
            }
            // The main sub-packet is always appended, so the list is non-empty here and the batch
            // save is used.
            saveSubDataPackets(selectedPacket, sdpOutputParams, subDataPacket, relyPacketList);
        }
        return sdpOutputParams;
    }

    /**
     * Persists sub-packets under the target packet id: the single packet when the list is empty,
     * otherwise the whole list in one batch. Only RiccBizException is caught and turned into a
     * task failure; other exceptions propagate to the caller.
     */
    private void saveSubDataPackets(ListSelectedRow selectedPacket, SdpOutputParams sdpOutputParams, DynamicObject subDataPacket, List<DynamicObject> relyPacketList) {
        try {
            if (relyPacketList.isEmpty()) {
                SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
            } else {
                SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), relyPacketList);
            }
        } catch (RiccBizException e) {
            logger.error("添加到传输包后保存时失败", e);
            handleException(e, sdpOutputParams);
        }
    }

    /**
     * Puts the caller's accumulated error text in front of the export error, logs the developer
     * message, and fails the progress with the serialized log record.
     */
    private void handleFailure(SdpOutputParams sdpOutputParams, StringBuilder errMessage) {
        sdpOutputParams.getError().insert(0, errMessage);
        logger.error(sdpOutputParams.getDevErrorStr());
        this.getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
    }

    /**
     * 异常处理
     * @param e 异常
     * @param params 导出结果
     */
    private void handleException(Exception e, SdpOutputParams params) {
        logger.error(e);
        // The exception is appended to the log record held by params, so the failure message
        // serialized next includes it.
        params.append(String.format(ResManager.loadKDString("添加到传输包失败！原因：%s", "AddDataPacketTask_1",
                "sys-ricc-platform"), e.getMessage()), e);
        this.getAddPacketProgress().fail(SerializationUtils.toJsonString(params.getLogRecordBuilder()));
    }

    /**
     * <p>Description: 按创建组织设置自定义参数，并分批导出数据，返回导出结果.</p>
     * @return SdpOutputParams
     */
    private SdpOutputParams processGroupedData(Map<String, Object> custParam, Object selectGuideId, String pageId,
            String packetType, ListSelectedRow selectedPacket, DynamicObjectCollection queryData, List<DynamicObject> subDataPackets) {
        // Groups query rows by creating organization id. The number map keeps the last number seen
        // for an organization that appears on several rows.
        Map<Long, List<DynamicObject>> groupedData = queryData.stream().collect(Collectors.groupingBy(l -> l.getLong("createorg")));
        Map<Long, String> orgIdToNumberMap = queryData.stream().collect(Collectors.toMap(l -> l.getLong("createorg")
                ,l -> l.getString("createorg.number") , (value1, value2) -> value2));
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        sdpOutputParams.setSuccess(false);
        // Each group is exported separately, with org and org_number overwritten in the shared
        // custParam. sdpOutputParams is replaced by each export's result, so the returned value
        // belongs to the last organization processed.
        for (Map.Entry<Long, List<DynamicObject>> oneSubEntry : groupedData.entrySet()) {
            Long createOrg = oneSubEntry.getKey();
            custParam.put("org", createOrg);
            custParam.put("org_number", orgIdToNumberMap.get(createOrg));
            List<DynamicObject> value = oneSubEntry.getValue();
            // Selection rows are rebuilt from the queried id, number and name, so this export
            // ignores what the user selected.
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            for (DynamicObject oneData : value) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(oneData.get("id"));
                listSelectedRow.setNumber(oneData.getString("number"));
                listSelectedRow.setName(oneData.getString("name"));
                listSelectedRows.add(listSelectedRow);
            }
            try {
                sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket,
                        listSelectedRows, pageId, custParam, getAddPacketProgress());
            } catch (Exception e) {
                // An exception ends the loop at once; packets already collected stay in
                // subDataPackets, and the caller's count check then skips saving.
                handleException(e, sdpOutputParams);
                return sdpOutputParams;
            }

            // An unsuccessful result also stops the loop, leaving later organizations unexported.
            if (!sdpOutputParams.isSuccess()) {
                logger.error(sdpOutputParams.getDevErrorStr());
                this.getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
                return sdpOutputParams;
            }

            // Only the main sub-packet of each organization is kept; dependent and multi-packet
            // lists from this export are not collected.
            DynamicObject subDataPacket = (DynamicObject) (sdpOutputParams.getParam().get("subDataPacket"));
            subDataPackets.add(subDataPacket);
        }
        return sdpOutputParams;
    }

    /**
     * 获取选择的传输包
     * @param map 执行的参数
     * @return 选择的传输包
     */
    private ListSelectedRow getSelectedPacket(Map<String, Object> map) {
        ListSelectedRow selectedPacket;
        Object packetObj = map.get("selectedPacket");
        // The packet arrives either as a ListSelectedRow or, after JSON serialization, as a
        // fastjson object with shortened keys; any other type or absence yields null.
        if (packetObj instanceof ListSelectedRow) {
            selectedPacket = (ListSelectedRow) packetObj;
        } else if (packetObj instanceof JSONObject) {
            JSONObject obj = ((JSONObject) packetObj);
            // 序列化时压缩了参数属性名
            selectedPacket = new ListSelectedRow();
            selectedPacket.setName(obj.getString("na"));
            selectedPacket.setPrimaryKeyValue(obj.getLongValue("pkv"));
            selectedPacket.setNumber(obj.getString("nu"));
        } else {
            selectedPacket = null;
        }
        return selectedPacket;
    }

    /**
     * 获取自定义参数
     * @param map 执行的参数
     * @return 自定义参数
     */
    private Map<String, Object> getCustParam(Map<String, Object> map) {
        Object custParamObject = map.get("custParam");
        Map<String, Object> custParam;
        if(custParamObject == null) {
            custParam = new HashMap<>(2);
        } else {
            // The caller's map is used directly rather than copied, so later puts change the
            // task's own parameter map.
            custParam = (Map<String, Object>) custParamObject;
        }
        return custParam;
    }

    /**
     * 记录业务日志
     * @param total 全部数量
     * @param logRecord 日志
     */
    private void addLog(int total, AbstractLogRecord logRecord) {
        int successCount = 0;
        // Success is all-or-nothing: an empty message counts every item as successful, and any
        // message counts none. For example, a total of 8 with no message logs 8 of 8, while a
        // total of 8 with a message logs 0 of 8.
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        configLog.afterWriteLog(total, successCount, logRecord);
    }

    public AddPacketProgress getAddPacketProgress() {
        // Created on first use from the task id, so every caller in this task instance shares one
        // progress object and its custom data.
        if (addPacketProgress == null) {
            this.addPacketProgress = new AddPacketProgress(this.taskId);
        }
        return addPacketProgress;
    }

    /**
     * <p>Description: 元数据导出.</p>
     * @param pageId 父页面id
     * @param selectedPacket 选择的传输包
     */
    private void metadataPacket(String pageId, ListSelectedRow selectedPacket) {
        // The selected application ids are read as a JSON list from the parent page cache, so the
        // parent view must still be in the session.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String selectAppIds = (String) parentView.getPageCache().get("selectappids");
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(parentView, getAddPacketProgress());
        LogRecorder message = new LogRecorder();
        String result = "";
        try {
            // The exporter writes into the selected packet and returns a result string that must
            // contain "success" for the packet to be kept.
            result = metaDataExportHandler.exportMetadataByCloud(selectedPacket, selectAppList);
        } catch (Exception e) {
            String err = String.format(ResManager.loadKDString("导出应用出现错误，任务已失败，请关闭页面重试。失败原因：%s",
                    "AddDataPacketTask_2", "sys-ricc-platform"), e.getMessage());
            message.append(err, e);
            this.getAddPacketProgress().fail(SerializationUtils.toJsonString(message));
        } finally {
            //执行成功的标志
            if (!result.contains("success")) {
                //导出失败时删除传输包
                QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
                // After any failure, including an exception that left the result empty, the packet
                // record is deleted from ricc_datapacket.
                DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
            }
        }
        message.setEndTime(System.currentTimeMillis());
        // The log total is the number of selected applications, and addLog counts successes by
        // whether message holds any text.
        addLog(selectAppList.size(), message);
        this.getAddPacketProgress().complete();
    }

}
