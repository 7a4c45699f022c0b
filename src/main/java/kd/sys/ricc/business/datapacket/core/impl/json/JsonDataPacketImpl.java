/*
 * Exports the records of one entity as batched JSON files, with optional attachment JSON, and zips
 * them; it also imports such JSON or zip files back into the target environment. On export,
 * primary keys come from key-field preview data or from the selected or filtered rows; each batch
 * is loaded in id order and converted into a map of raw data plus base data numbers, then written
 * to its own file. On import, each file is parsed in key order and handed to rollback or resume
 * mode, and both run batchProcess, which calls batchImport per batch and tallies the counts. The
 * coverInfo field is set by importPacket and read by batchImport, and protected hooks let
 * subclasses tune batch sizes, transactions, save mode and key fields.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachTransHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 单据数据包的默认实现 <br>
 */
public class JsonDataPacketImpl implements ISubDataPacket {
    /**
     * Position of the base data number inside the four-element array {base entity id, number
     * field, primary key, number} that getBdPropertiesMap writes for header base data fields;
     * getDataUniqueStr and getPropValueFromDataMap read the number back from this index on import.
     */
    public static final Integer NUMBER_VAL_INDEX = 3;
    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);

    /**
     * 每次导入的条数
     */
    private static final int BATCH_SIZE = 3000;

    /**
     * Key under which the per-row lists of referenced primary keys and numbers are stored in the
     * maps built for multi-base-data, entry and sub-entry fields.
     */
    private static final String CONTENT = "content";

    /**
     * Key that records which property of the referenced entity supplied the number, so the
     * importer knows which field the stored number belongs to.
     */
    private static final String NUMBER_FIELD = "numberField";
    //json序列化文件后缀是json
    private static final String FILE_SUFFEX_JSON = ".json";
    /**
     * Comma-separated list of fields taken from the guide's "coverinfo" on each importPacket call
     * and read later by batchImport; it is instance state shared by every batch of that import.
     */
    private String coverInfo;

    /**
     * Chooses how doBatchSave persists a batch; getBatchSaveType returns AUTO unless a subclass
     * overrides it, and AUTO checks at run time whether the entity declares a save operation.
     */
    public static enum BatchSaveType {
        /**
         * 自动判断，常规
         * 若主实体无保存操作则用SaveServiceHelper.save方式，若有保存操作则用SaveServiceHelper.saveOperate方式
         */
        AUTO,
        /**
         * SaveServiceHelper.save
         */
        SAVE,
        /**
         * SaveServiceHelper.saveOperate
         */
        SAVE_OPERATE;
    }


    /**
     * 导出数据包，按唯一值字段生成预览数据
     *
     * @param sdpInputParams 业务参数
     * @return 导出输出
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // Public export always takes the key-field path, so the output carries previewData and
        // keyFields for the front end.
        return jsonExportPacket(sdpInputParams, true);
    }

    /**
     * 数据包标准化导出
     *
     * @param sdpInputParams 业务参数
     * @param isKeyFields    是否按配置项唯一值字段取数
     * @return 导出输出
     */
    protected SdpOutputParams jsonExportPacket(SdpInputParams sdpInputParams, boolean isKeyFields) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null input yields a fresh output object without touching files or metadata.
        if (sdpInputParams == null) {
            return sdpOutputParams;
        }
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        Map<String, Object> custParam = sdpInputParams.getParam();
        // entityname is only used as a display label (listing title, zip name), while entityNumber
        // from the overridable getEntityNumber drives metadata and queries.
        String entityName = (String) custParam.get("entityname");
        final String entityNumber = this.getEntityNumber(custParam);

        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        boolean emptyName = false;
        int totalSize;
        List<Object> pkIdList;

        String filters = DataPacketHelper.getFilters(custParam);
        // The guide record holds the export configuration: attachment switch, attachment fields,
        // entity id and key fields; it is read without a null check, so the param must be present.
        DynamicObject guideInfo = (DynamicObject) custParam.get("guideId");
        boolean isTransferAttach = guideInfo.getBoolean("istransferattach");
        //附件集合
        List<String> attachKeys = new ArrayList<>(16);
        // Bound attachment fields derived from attachKeys; stays empty when attachments are off or
        // no attachment field is configured.
        List<String> attApKeys = new ArrayList<>(16);
        //本地路径及生成的压缩包路径
        String localAttachPath = sdpInputParams.getLocalPath() + File.separator + "attach";
        if (isTransferAttach) {
            //创建本地路径
            FileUtils.checkAndCreateDir(localAttachPath);
            String attachFieldStr = guideInfo.getString("attachmentfield");
            if (!StringUtils.isEmpty(attachFieldStr)) {
                // The stored field list is trimmed, its first comma removed, and split on commas,
                // e.g. ",a,b" gives [a, b].
                attachKeys = new ArrayList<>(Arrays.asList(attachFieldStr.trim().replaceFirst(",", "").split(",")));
                if (!attachKeys.isEmpty()) {
                    //获取绑定字段
                    attApKeys = AttachTransHelper.getAttApKeys(attachKeys);
                }
            }
        }
        //按配置项的唯一值字段取数
        if (isKeyFields) {
            String entityId = guideInfo.getString("entityid");
            String keyFieldItem = guideInfo.getString("keyfields");
            //处理四把手下keyfields
            String keyFields = ConfigItemHelper.disPoseKeyField(entityId, keyFieldItem, entityName);
            // Key fields are parsed the same way into a set, so duplicate names collapse and their
            // order is the set's iteration order.
            Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
            logger.info("配置项 {} 数据替换规则的唯一值为 {}", entityName, keyFields);

            // One map per record holding its key-field values (and "id" where present), limited to
            // the selected keys when any are given and to the filters.
            List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber, selectRows.getPrimaryKeyValues(), filters, keyFieldSet);
            // Nothing to export is reported as a failure with a message rather than an empty zip.
            if (previewData.isEmpty()) {
                sdpOutputParams.setSuccess(false);
                sdpOutputParams.append(ResManager.loadKDString("暂无数据可以导出", "JsonDataPacketImpl_4", "sys-ricc-platform", new Object[0]));
                return sdpOutputParams;
            }

            //前端对比使用
            Map<String, Object> param = new HashMap<>(2);
            param.put("previewData", previewData);
            param.put("keyFields", keyFieldSet);
            sdpOutputParams.setParam(param);
            totalSize = previewData.size();

            // Only the first row decides the listing layout: if it has neither number nor name,
            // every row is listed by primary key instead.
            if (StringUtils.isEmpty((String) previewData.get(0).get("number"))
                    && StringUtils.isEmpty((String) previewData.get(0).get("name"))) {
                emptyName = true;
            }
            // Rows without an "id" are counted in totalSize but contribute no key, so they are
            // never exported.
            pkIdList = previewData.stream().filter(y -> y.containsKey("id")).map(y -> y.get("id")).collect(Collectors.toList());
        } else {
            // With no explicit selection, all records matching the filters become the selection.
            if (selectRows.isEmpty()) {
                logger.info("json动态序列化方式批量导出数据开始");
                selectRows = CommonQuery.getAllSelectData(entityNumber, filters);
                if (selectRows.isEmpty()) {
                    sdpOutputParams.setSuccess(false);
                    sdpOutputParams.append(ResManager.loadKDString("暂无数据可以导出", "JsonDataPacketImpl_4", "sys-ricc-platform", new Object[0]));
                    return sdpOutputParams;
                }
            }
            // totalSize drives the progress feedback in getDataMap.
            totalSize = selectRows.size();

            // As on the key-field path, the first selected row alone decides whether the listing
            // falls back to primary keys.
            if (StringUtils.isEmpty(selectRows.get(0).getNumber()) && StringUtils.isEmpty(selectRows.get(0).getName())) {
                emptyName = true;
            }

            pkIdList = Arrays.stream(selectRows.getPrimaryKeyValues()).collect(Collectors.toList());
        }
        logger.info("json动态序列化方式导出数据,总数：" + totalSize);
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Re-sorting happens only when both a sort field and a sort direction are given; otherwise
        // keys keep the order produced above.
        String sortField = (String) custParam.getOrDefault("sortfield", "");
        String sortWay = (String) custParam.getOrDefault("sortway", "");
        if (!StringUtils.isEmpty(sortField) && !StringUtils.isEmpty(sortWay)) {
            //使用已查出的主键组装过滤条件，按指定字段重新排序
            QFilter pkIdFilter = new QFilter("id", "in", pkIdList);
            pkIdList = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                    pkIdFilter.toArray(), sortField + " " + sortWay, -1);
        }

        // Keys are cut into batches of getExportBatchSize (1000 by default); each batch becomes
        // one data file.
        List<List<Object>> spitBatchList = BatchSplitUtil.splitBatch(pkIdList, this.getExportBatchSize());
        StringBuilder stringBuilder = new StringBuilder();

        // Listing header: the fallback layout shows a serial number column and "<entityname>id",
        // tab separated; otherwise the configured title template is filled with entityname twice.
        stringBuilder.append(
                emptyName
                ? String.format("%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName)
                : String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

        // orderNum numbers listing lines across all batches, completeCountStart feeds progress,
        // and batchNum names the files.
        int orderNum = 0;
        int completeCountStart = 0;
        int batchNum = 0;
        for (List<Object> oneBatchList : spitBatchList) {
            // Loads the batch and restores the key order, which the reordering step above may have
            // set.
            DynamicObject[] dyoArray = this.loadAndOrderDataByIdList(entityType, oneBatchList);

            // Hook order per batch: beforeConvertToMap sees the loaded objects, getDataMap
            // converts them, then afterBatchExport may change the map before entityType is added
            // and the file is written.
            this.beforeConvertToMap(dyoArray);

            Map<String, Object> oneSplitContentMap = this.getDataMap(dyoArray, addPacketProgress, totalSize, completeCountStart);

            this.afterBatchExport(dyoArray, oneSplitContentMap);

            // The listing is built from the loaded objects, so records that failed to load do not
            // appear in it.
            orderNum = this.getSelectedInfo(entityNumber, stringBuilder, orderNum, dyoArray, emptyName);


            // Every data file carries the entity name under "entityType"; import rejects files
            // without it and removes it before treating the remaining keys as record ids.
            oneSplitContentMap.put("entityType", entityType.getName());

            // Progress advances by the full batch size, e.g. the second batch starts counting at
            // 1000 with the default size, even if the first batch loaded fewer records.
            completeCountStart = completeCountStart + this.getExportBatchSize();
            // One timestamp names both files of a batch, e.g. "<millis>_2.json" and
            // "<millis>_2_attach.json", so data and attachment files pair up.
            long currentTimeMillis = System.currentTimeMillis();
            //生成数据的json文本
            boolean success = batchDataToFile(oneSplitContentMap, sdpInputParams.getLocalPath(), batchNum, sdpOutputParams, currentTimeMillis, FILE_SUFFEX_JSON);
            //如果需要同步附件，也生成一个附件文件，放在附件文件夹下
            if (isTransferAttach) {
                // Builds the attachment metadata for this batch and writes attachment content
                // under the local attach folder.
                Map<String, Object> attachContentMap = AttachTransHelper.getAllAttContentMap(dyoArray, attachKeys, attApKeys, entityNumber, localAttachPath);
                if (!attachContentMap.isEmpty()) {
                    //生成附件的json文本
                    boolean attachSuccess = batchDataToFile(attachContentMap, sdpInputParams.getLocalPath(), batchNum, sdpOutputParams, currentTimeMillis, "_attach" + FILE_SUFFEX_JSON);
                    // A batch fails if either its data file or its attachment file could not be
                    // written.
                    success = success && attachSuccess;
                }
            }
            // On a write failure the export stops at once: no zip is built, the error text is
            // already in the output, and files written so far remain on disk.
            if (!success) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            batchNum++;
        }

        // The listing holds one line per exported record, numbered from 1.
        sdpOutputParams.setSelectedInfo(stringBuilder.toString());

        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,
                ResManager.loadKDString("数据处理已完成，正在生成文件...", "JsonDataPacketImpl_5", "sys-ricc-platform", new Object[0]));

        // The zip is named from entityname plus the current time and contains everything under the
        // local path, including the attach folder.
        String fileName = entityName + System.currentTimeMillis();
        String zipPath = FileUtils.dirToZip(sdpInputParams.getLocalPath(), fileName);
        sdpOutputParams.setExportFilePath(zipPath);

        sdpOutputParams.setSuccess(true);
        return sdpOutputParams;
    }

    /**
     * Writes one content map to "<prefix>_<batchNum><suffix>" in the local folder; any exception
     * is logged, appended to the output with the file name, and reported as false instead of being
     * thrown.
     */
    private boolean batchDataToFile(Map<String, Object> contentMap, String localPath, int batchNum, SdpOutputParams sdpOutputParams, long prefix, String suffix) {
        boolean success = true;
        String fileName = prefix + "_" + batchNum + suffix;
        String fullFilePath = localPath + File.separator + fileName;
        logger.info("json动态序列化方式导出数据,本地文件地址：" + fullFilePath + "批次：" + batchNum);
        try {
            logger.info("json动态序列化方式导出数据,写入文件map大小：" + contentMap.size());
            FileUtils.writeMap2File(fullFilePath, contentMap);
        } catch (Exception e) {
            logger.error("json动态序列化方式写入文件出错。", e);
            success = false;
            String errMsg = String.format(ResManager.loadKDString("json动态序列化方式写入文件出错，文件名%s", "JsonDataPacketImpl_6", "sys-ricc-platform", new Object[0]), fileName);
            sdpOutputParams.append(errMsg, e);
        }
        return success;
    }

    /**
     * BusinessDataServiceHelper.load does not promise to return objects in the requested order, so
     * the results are indexed by primary key and re-emitted in the order of idList; ids with no
     * loaded object are dropped, and the lookup uses equals, so ids must have the same type as the
     * loaded primary keys.
     */
    private DynamicObject[] loadAndOrderDataByIdList(MainEntityType entityType, List<Object> idList) {
        Object[] ids = new Object[idList.size()];
        for (int j = 0; j < idList.size(); j++) {
            ids[j] = idList.get(j);
        }
        DynamicObject[] dyObs = BusinessDataServiceHelper.load(ids, entityType);

        Map<Object, DynamicObject> map = new HashMap<>(dyObs.length);
        for (DynamicObject obj : dyObs) {
            map.put(obj.getPkValue(), obj);
        }

        List<DynamicObject> dyObsList = new ArrayList<>(dyObs.length);
        for (Object id : ids) {
            DynamicObject obj = map.get(id);
            if (obj != null)
                dyObsList.add(obj);
        }
        return dyObsList.toArray(new DynamicObject[0]);
    }

    /**
     * Appends one listing line per object and returns the updated running serial number, which the
     * caller passes into the next batch. For "srm_audit_org" the line shows the related org's
     * number and name; for other entities it shows number (or billno) and name, or the primary key
     * in the fallback layout.
     */
    public int getSelectedInfo(String entityNumber, StringBuilder stringBuilder, int orderNum, DynamicObject[] dyos, boolean emptyName) {
        if ("srm_audit_org".equals(entityNumber)) {
            for (DynamicObject dy : dyos) {
                stringBuilder.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", ++orderNum, dy.get("org.number"), dy.get("org.name")));
            }
        } else {
            // Outside the audit-org case the array must be non-empty, since the column choice is
            // read from its first element and applied to the whole batch.
            DynamicObject d = dyos[0];
            String numberProp = null;
            String nameProp = null;
            // "number" wins over "billno"; when neither exists the number column is left blank.
            if (d.containsProperty("number")) {
                numberProp = "number";
            } else if (d.containsProperty("billno")) {
                numberProp = "billno";
            }
            if (d.containsProperty("name")) {
                nameProp = "name";
            }

            for (DynamicObject dy : dyos) {
                if (emptyName) {
                    stringBuilder.append(String.format("%1$s\t\t%2$s\t\t", ++orderNum, dy.getPkValue()));
                } else {
                    stringBuilder.append(String.format("%1$s\t\t%2$s\t\t", ++orderNum, numberProp != null ? dy.get(numberProp) : ""));
                    if (nameProp != null) {
                        // The name is the localized value for the current locale; a null value
                        // still ends the line.
                        String name = dy.getLocaleString(nameProp).getLocaleValue();
                        stringBuilder.append(name == null ? "\r\n" : name + "\r\n");
                    } else {
                        stringBuilder.append("\n");
                    }

                }
            }
        }
        return orderNum;
    }

    /**
     * 导入数据包核心逻辑
     *
     * @param sdpInputParams 业务参数
     * @return 导入输出
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Import runs a hook, checks the file, resolves key and cover fields, then imports a
        // single JSON file or both passes of a zip; final success depends on whether any error
        // text was collected.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        //导入前处理
        this.beforeImportPacket(sdpInputParams, sdpOutputParams);
        if (!sdpOutputParams.isSuccess()) {
            return sdpOutputParams;
        }
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        // The URL is normalized first and the normalized form is used both for the existence check
        // and for reading.
        String fileUrlRes = CommonUtil.checkUrl(fileUrl);
        FileService fs = FileServiceFactory.getAttachmentFileService();
        if (!fs.exists(fileUrlRes)) {
            // A missing file returns at once with an error appended; no records are read.
            return sdpOutputParams.append(String.format(ResManager.loadKDString("根据地址%s没有获取到有效的文件", "JsonDataPacketImpl_10", "sys-ricc-platform", new Object[0]), fileUrlRes));
        }
        // 唯一值字段和覆盖字段与所选配置项匹配
        String keyFields = ((DynamicObject) sdpInputParams.getParam().get("guideInfo")).getString("keyfields");
        //扩展点：子类提供的唯一值字段优先
        String pluginKeyFields = getKeyFields();
        if (StringUtils.isNotEmpty(pluginKeyFields)) {
            keyFields = pluginKeyFields;
        }
        // Stored on the instance because batchImport, several calls deeper, reads it to decide
        // which fields to overwrite.
        coverInfo = ((DynamicObject) sdpInputParams.getParam().get("guideInfo")).getString("coverinfo");
        //文件名
        String fileName = (String) sdpInputParams.getParam().get("fileName");
        //同步类型：失败则回滚、继续同步
        Object synMode = sdpInputParams.getParam().get("synmode");
        // A plain JSON file is imported in one parse; any exception while reading ends the import
        // with a read error appended.
        if (fileName.endsWith(FILE_SUFFEX_JSON)) {
            try (InputStream in = fs.getInputStream(fileUrlRes)) {
                parseFileAndImport(in ,fileName, keyFields, synMode, sdpOutputParams);
            } catch (Exception e) {
                logger.error(e);
                return sdpOutputParams.append(ResManager.loadKDString("文件读取发生异常。", "JsonDataPacketImpl_8", "sys-ricc-platform", new Object[0]), e);
            }
        } else if (fileName.endsWith(".zip")) {
            //合并结果
            int totalCount = 0;
            int successCount = 0;

            try (InputStream in = fs.getInputStream(fileUrlRes)) {
                //处理zip包
                try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
                    //先同步非附件文件
                    ZipEntry nextEntry;
                    while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                        String name = nextEntry.getName();
                        // The first pass skips attachment JSON files and the bare attach folder
                        // entry.
                        if (name.endsWith("_attach.json")
                                || name.equals("attach/")) {
                            continue;
                        }
                        // Binary attachment entries are uploaded to temporary storage during the
                        // first pass, ready for the second pass.
                        if (name.startsWith("attach/")) {
                            //保存附件内容
                            AttachTransHelper.uploadAttachTemp(name, zipInputStream, sdpOutputParams);
                            continue;
                        }
                        // Parses and imports only the current entry, since ZipInputStream signals
                        // end of data at the end of each entry.
                        parseFileAndImport(zipInputStream, name, keyFields, synMode, sdpOutputParams);

                        //暂时记录导入结果，分批处理
                        Map<String, Object> param = sdpOutputParams.getParam();
                        // Per-file counts are folded into the totals and the map entries reset to
                        // zero; e.g. files with 3000/2990 and 500/500 total/success give 3500
                        // total and 3490 successes.
                        int batchSuccessCount = (int) param.getOrDefault("successCount", 0);
                        int batchTotalCount = (int) param.getOrDefault("totalCount", 0);
                        totalCount += batchTotalCount;
                        successCount += batchSuccessCount;
                        param.put("totalCount", 0);
                        param.put("successCount", 0);
                        param.put("failedCount", 0);
                    }
                    //记录最终结果
                    Map<String, Object> param = sdpOutputParams.getParam();
                    param.put("successCount", successCount);
                    param.put("failedCount", totalCount - successCount);
                }
            } catch (IOException e) {
                logger.error(e);
                return sdpOutputParams.append(ResManager.loadKDString("文件读取发生异常。", "JsonDataPacketImpl_8", "sys-ricc-platform", new Object[0]), e);
            }

            // The zip is reopened for the second pass because the stream cannot be rewound.
            try (InputStream in = fs.getInputStream(fileUrlRes)) {
                //处理zip包
                try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
                    //同步附件，需要在非附件导入完成之后进行
                    ZipEntry nextEntry;
                    while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                        String name = nextEntry.getName();
                        // Only attachment JSON entries are handled now; other entries are skipped.
                        if (name.endsWith("_attach.json")) {
                            //保存附件内容
                            AttachTransHelper.importAttContent(zipInputStream, name, sdpOutputParams);
                        }
                    }
                    //各批附件都导入后再清除临时附件地址
                    sdpOutputParams.getParam().remove("attTemUrl");
                    // The attachment id mapping is cleared with the temporary URLs so later
                    // imports on the same output start clean.
                    sdpOutputParams.getParam().remove("attIdMap");
                }
            } catch (IOException e) {
                logger.error(e);
                return sdpOutputParams.append(ResManager.loadKDString("文件读取发生异常。", "JsonDataPacketImpl_8", "sys-ricc-platform", new Object[0]), e);
            }

        } else {
            // Files that are neither .json nor .zip are rejected by name.
            String msgTpl = ResManager.loadKDString("文件“%s”无法识别为json或者zip文件，请重新打包进行传输同步或联系管理员进行处理", "JsonDataPacketImpl_23", "sys-ricc-platform", new Object[0]);
            return sdpOutputParams.append(String.format(msgTpl, fileName));
        }

        // Success means no error text was collected, so a batch that rolled back with an appended
        // error makes the whole import fail.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        return sdpOutputParams;
    }

    /**
     * Reads the whole stream as a string, parses it as one JSON object whose keys are record ids
     * plus "entityType", and routes it to rollback or resume mode; problems are appended to the
     * output instead of being thrown.
     */
    private void parseFileAndImport(InputStream fileInputStream, String name, String keyFields, Object synMode,
                                    SdpOutputParams sdpOutputParams) {
        JSONObject dataMap;
        try {
            //解析为json
            String resStr = FileUtils.inputStreamToString(fileInputStream);
            //使用有序json反序列化
            dataMap = JSON.parseObject(resStr, new TypeReference<JSONObject>() {
            }, Feature.OrderedField);
        }catch (Exception e) {
            // A parse failure skips only this file; in a zip the remaining entries are still
            // processed.
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("解析文件%s失败。", "JsonDataPacketImpl_9", "sys-ricc-platform", new Object[0]), name), e);
            return;
        }
        //实体类型名称
        String entryentity = null;
        // "entityType" is removed before the key set is taken, so the key set then holds only
        // record ids and totalCount equals the number of records.
        if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
            entryentity = String.valueOf(dataMap.remove("entityType"));
            Set<String> idSet = dataMap.keySet();

            Map<String, Object> param = sdpOutputParams.getParam();
            param.put("totalCount", dataMap.size());
            logger.info("导入开始， size：" + dataMap.size());

            // Asked once per file, so a subclass can choose a save mode per entity.
            BatchSaveType batchSaveType = getBatchSaveType();

            if (synMode != null && "RollbackOnError".equals(String.valueOf(synMode))) {
                //失败则回滚
                synOnBatchRollbackMode(sdpOutputParams, dataMap, entryentity, idSet, keyFields, batchSaveType);
            } else {
                //继续同步
                synOnBatchResumeMode(sdpOutputParams, dataMap, entryentity, idSet, keyFields, batchSaveType);
            }
        } else {
            sdpOutputParams.append(String.format(ResManager.loadKDString("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏", "JsonDataPacketImpl_11", "sys-ricc-platform", new Object[0]), name));
        }
    }

    /**
     * 失败则回滚
     *
     * @param outputParams
     * @param dataMap
     * @param entityName
     * @param idSet
     * @param batchSaveType
     */
    public void synOnBatchRollbackMode(SdpOutputParams outputParams, JSONObject dataMap, String entityName,
                                       Set<String> idSet, String keyFields, BatchSaveType batchSaveType) {
        // The whole file runs inside one new transaction; any exception, or any error text added
        // during this file, rolls back every batch and reports all records as failed.
        int totalSize = idSet.size();
        //整批在一个新事务中处理，出现任何错误则整体回滚
        TXHandle h1 = TX.requiresNew();
        // Only error text added during this file counts, so errors left by earlier files in a zip
        // do not trigger a rollback here.
        int errorLenBefore = outputParams.getError().length();
        try {
            this.batchProcess(outputParams, dataMap, entityName, idSet, totalSize, keyFields, batchSaveType);

            if (outputParams.getError().length() > errorLenBefore) {
                // Turns collected error text into an exception so the catch block performs the
                // rollback.
                throw new RiccBizException();
            }
        } catch (Exception e) {
            logger.error(e);
            // The outer handle is only marked here; the rollback happens when it is closed in the
            // finally block.
            h1.markRollback();
            outputParams.getParam().put("successCount", 0);
            outputParams.getParam().put("failedCount", totalSize);
        } finally {
            h1.close();
        }
    }

    /**
     * 导入失败则记录下日志，继续导入
     *
     * @param outputParams
     * @param dataMap
     * @param entityName
     * @param idSet
     * @param batchSaveType
     */
    public void synOnBatchResumeMode(SdpOutputParams outputParams, JSONObject dataMap, String entityName,
                                     Set<String> idSet, String keyFields, BatchSaveType batchSaveType) {


        // Resume mode relies on batchProcess alone: a failed batch is rolled back in its own
        // transaction and later batches still run.
        int totalSize = idSet.size();

        this.batchProcess(outputParams, dataMap, entityName, idSet, totalSize, keyFields, batchSaveType);


    }

    /**
     * Walks the ids in file order, converting each key with JsonImportHelper.idCovert, and flushes
     * a batch whenever the count reaches a multiple of getImportBatchSize or the last id; e.g.
     * 7000 ids with size 3000 flush at 3000, 6000 and 7000. The last batch is flushed only when
     * totalSize equals the number of ids, which both callers ensure by passing idSet.size().
     */
    private void batchProcess(SdpOutputParams outputParams, JSONObject dataMap, String entityName, Set<String> idSet, int totalSize, String keyFields,
                              BatchSaveType batchSaveType) {
        int i = 0;
        int successCount = 0;
        List<Object> ids = new ArrayList<>(this.getImportBatchSize());
        for (Object id : idSet) {
            ids.add(JsonImportHelper.idCovert(entityName, id));
            i++;
            if (i % this.getImportBatchSize() == 0 || i == totalSize) {
                boolean isExsistFailed = Boolean.FALSE;
                int batchSuccessCount = 0;

                // Each batch gets a transaction whose propagation comes from
                // getImportTransactionType.
                TXHandle h1 = this.getImportTransaction();
                try {
                    this.beforeBatchImport(ids, dataMap, outputParams);
                    batchSuccessCount = this.batchImport(entityName, ids, dataMap, outputParams, keyFields, batchSaveType);
                    this.afterBatchImport(ids, dataMap, outputParams);

                    logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, successCount));
                    // A batch counts only if every record saved; e.g. 2990 of 3000 throws, rolls
                    // back the batch and counts zero successes.
                    if (batchSuccessCount < ids.size()) {
                        isExsistFailed = Boolean.TRUE;
                        String error;
                        if (batchSuccessCount == 0) {
                            error = String.format(ResManager.loadKDString(
                                    "实体”%1$s“批次总数 ”%2$s“ 导入成功数量”%3$s“，导入失败。", "JsonDataPacketImpl_25", "sys-ricc-platform", new Object[0]), entityName,
                                    ids.size(), batchSuccessCount);
                        } else {
                            error = String.format(ResManager.loadKDString(
                                    "实体”%1$s“批次总数 ”%2$s“ 导入成功数量”%3$s“，导入部分成功。", "JsonDataPacketImpl_27", "sys-ricc-platform", new Object[0]), entityName,
                                    ids.size(), batchSuccessCount);
                        }
                        throw new RiccBizException(error);
                    }
                } catch (RiccBizException e) {
                    isExsistFailed = Boolean.TRUE;
                    logger.error("json分批处理出错", e);
                    h1.markRollback();
                } catch (Exception e) {
                    isExsistFailed = Boolean.TRUE;
                    logger.error("json分批处理出错", e);
                    h1.markRollback();
                    // Unexpected exceptions append their message on a new line so the user sees
                    // them.
                    outputParams.append(System.lineSeparator()).append(e.getMessage(), e);
                } finally {
                    h1.close();
                }
                // Any failure zeroes the batch count, so partial saves are never counted.
                if (isExsistFailed) {
                    batchSuccessCount = 0;
                }

                // Only fully successful batches run afterBatchImportForSpecial, in a separate new
                // transaction; the batch is added to successCount only if that hook completes,
                // although the batch data itself stays saved if the hook fails.
                if (batchSuccessCount == ids.size()) {
                    TXHandle h11 = TX.requiresNew();
                    try {
                        this.afterBatchImportForSpecial(ids, dataMap, outputParams);
                        successCount += batchSuccessCount;
                    } catch (RiccBizException e) {
                        logger.error("特殊处理处理出错", e);
                        h11.markRollback();
                    } catch (Exception e) {
                        logger.error("特殊处理处理出错", e);
                        h11.markRollback();
                        outputParams.append(System.lineSeparator()).append(e.getMessage(), e);
                    } finally {
                        h11.close();
                    }

                } else {
                    // Reached only for failed batches, where the count is already zero.
                    successCount += batchSuccessCount;
                }
                // Clearing the id list lets the next batch start empty.
                ids.clear();
            }
        }
        // A summary is put at the front of the error text; e.g. 7000 records with 6000 successes
        // report 7000, 6000 and 1000 failed.
        if (totalSize != successCount) {
            StringBuilder errorMsgBuilder = new StringBuilder(String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条数据，处理失败%3$s条；", "JsonDataPacketImpl_28", "sys-ricc-platform", new Object[0]),
                    totalSize, successCount, totalSize - successCount));
            errorMsgBuilder.append(System.lineSeparator()).append(ResManager.loadKDString("错误数据出错原因如下：", "JsonDataPacketImpl_29", "sys-ricc-platform", new Object[0])).append(System.lineSeparator());
            outputParams.getError().insert(0, errorMsgBuilder.toString());
        }
        //前端对比使用
        Map<String, Object> param = outputParams.getParam();
        param.put("successCount", successCount);
        param.put("failedCount", totalSize - successCount);
    }

    /**
     * 获得要处理的数据
     *
     * @param dyos
     * @return
     */
    public Map<String, Object> getDataMap(DynamicObject[] dyos, AddPacketProgress addPacketProgress, int totalSize, int completeCountStart) {
        // Converts each object into a map keyed by its id string: entry base data maps are merged
        // in at the top level, "data" holds the full object map and "bd" holds header base data
        // references; objects without an id are left out but still advance the progress.
        int size = dyos.length;
        //LinkedHashMap保持存入数据的顺序
        Map<String, Object> idAndContentMap = new LinkedHashMap<>(size);
        for (DynamicObject dyo : dyos) {
            Map<String, Object> contentMap = new HashMap<>(8);
            String name = dyo.getDataEntityType().getName();
            //这两类实体导出时清空方案分录
            if("ricc_basedata_item".equals(name) || "ricc_configitems".equals(name)){
                dyo.getDynamicObjectCollection("ricc_schemeentry").clear();
            }
            Map<String, Object> dataMap = DynamicObjectUtil.object2Map(dyo);

            Map<String, Object> bdMap = getBdPropertiesMap(dyo);
            // Entry maps share the top-level keyspace with "data" and "bd", which are put
            // afterwards and would replace an entry of the same name.
            contentMap.putAll((HashMap) bdMap.get("entry"));
            contentMap.put("data", dataMap);
            contentMap.put("bd", bdMap.get("head"));
            if (dataMap.get("id") != null) {
                idAndContentMap.put(String.valueOf(dataMap.get("id")), contentMap);
            }

            // Progress is reported after each record, starting from the batch's start offset.
            completeCountStart++;
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, completeCountStart);
        }
        return idAndContentMap;
    }

    /**
     * 获取单据头和分录的基础资料属性和值
     *
     * @param dyo
     * @return
     */
    private Map<String, Object> getBdPropertiesMap(DynamicObject dyo) {
        // Collects base data references of the header and entries: a base data field becomes {base
        // entity id, number field, primary key, number}; a multi-base-data field becomes {type,
        // numberField, content: [[pk, number], ...]}; each entry is delegated to getEntryBdMap. A
        // null object yields empty "head" and "entry" maps.
        HashMap<String, Object> bdMap = new HashMap<>();
        HashMap<String, Object> bdheadMap = new HashMap<>();
        HashMap<String, Object> bdentryMap = new HashMap<>();

        if (dyo != null) {
            DataEntityPropertyCollection proptiesCol = dyo.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
                if (iDataEntityProperty instanceof BasedataProp) {
                    // The number field is resolved before the value is read, so the stored array
                    // names the property that produced the number.
                    String numberField = getBasedataPropNumberField(iDataEntityProperty);
                    //基础资料数据类型
                    Object bd = dyo.get(iDataEntityProperty);
                    if (bd != null) {
                        DynamicObject bdObj = (DynamicObject) bd;
                        // An empty string is stored when the referenced object lacks the number
                        // property, keeping the array at four elements.
                        String number = bdObj.containsProperty(numberField) ? bdObj.getString(numberField) : "";
                        String[] baseInfo = {((BasedataProp) iDataEntityProperty).getBaseEntityId(), numberField, bdObj.getPkValue().toString(), number};
                        bdheadMap.put(iDataEntityProperty.getName(), baseInfo);
                    }
                } else if (iDataEntityProperty instanceof MulBasedataProp && !(iDataEntityProperty instanceof AttachmentProp)) {//多基础资料字段，需要排除附件
                    String numberField = ((MulBasedataProp) iDataEntityProperty).getNumberProp();
                    Object bd = dyo.get(iDataEntityProperty);
                    if (bd != null) {
                        DynamicObjectCollection bds = (DynamicObjectCollection) bd;
                        // Empty multi-base-data collections are left out of the map entirely.
                        if (!bds.isEmpty()) {
                            HashMap<String, Object> bdContentMap = new HashMap<>();
                            String refBosType = ((MulBasedataProp) iDataEntityProperty).getBaseEntityId();
                            bdContentMap.put("type", refBosType);
                            bdContentMap.put(NUMBER_FIELD, numberField);
                            List<Object> mulBdList = new ArrayList<>(bds.size());
                            for (Iterator iterator = bds.iterator(); iterator.hasNext(); ) {
                                DynamicObject refRow = (DynamicObject) iterator.next();
                                //定位到基础资料那一列
                                DynamicObject refDyo = (DynamicObject) refRow.get((IDataEntityProperty) refRow.getDataEntityType().getProperties().get(1));
                                if (refDyo != null) {
                                    String number = refDyo.containsProperty(numberField) ? refDyo.getString(numberField) : "";
                                    String[] values = {String.valueOf(refDyo.getPkValue()), number};
                                    mulBdList.add(values);
                                }
                            }
                            bdContentMap.put(CONTENT, mulBdList);
                            bdheadMap.put(iDataEntityProperty.getName(), bdContentMap);
                        }
                    }
                } else if (iDataEntityProperty instanceof EntryProp) {
                    // Entry references are written into the shared entry map rather than the
                    // header map.
                    this.getEntryBdMap(dyo, bdentryMap, iDataEntityProperty);
                }
            }
        }
        bdMap.put("head", bdheadMap);
        bdMap.put("entry", bdentryMap);
        return bdMap;
    }

    /**
     * Returns the name of getNumbProp when one is set, otherwise getNumberProp.
     */
    private String getBasedataPropNumberField(IDataEntityProperty iDataEntityProperty) {
        String numberField = ((BasedataProp) iDataEntityProperty).getNumberProp();
        IDataEntityProperty numbProp = ((BasedataProp) iDataEntityProperty).getNumbProp();
        if (!Objects.isNull(numbProp)) {
            numberField = numbProp.getName();
        }
        return numberField;
    }

    /**
     * Builds, for one entry, a map from each base data field to {type, numberField, content},
     * where content has one item per entry row: [pk, number], [pk, number, entity name] for
     * item-class fields, or null when the row has no value. Sub-entries go into the shared entry
     * map under their own name, and the entry's own map is stored even when empty.
     */
    private void getEntryBdMap(DynamicObject dyo, HashMap<String, Object> bdentryMap, IDataEntityProperty iDataEntityProperty) {
        DynamicObjectCollection entrys = dyo.getDynamicObjectCollection(iDataEntityProperty);

        HashMap<String, Object> entrydataMap = new HashMap<>();
        if (!(entrys == null || entrys.isEmpty())) {
            // Field metadata is read from the first row and applies to all rows of the entry.
            DataEntityPropertyCollection properties = ((DynamicObject) entrys.get(0)).getDataEntityType().getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                // Assistant fields are skipped, so they get no reference data here.
                if (!(entityProperty instanceof AssistantProp)) {
                    if (entityProperty instanceof BasedataProp) {
                        String numberField = getBasedataPropNumberField(entityProperty);
                        HashMap<String, Object> bdContentMap = new HashMap<>();
                        bdContentMap.put("type", ((BasedataProp) entityProperty).getBaseEntityId());
                        bdContentMap.put(NUMBER_FIELD, numberField);
                        List<Object> entrybdvalueList = new ArrayList<>(entrys.size());

                        // Whether the referenced type has the number field is checked once per
                        // field, not per row.
                        boolean containNumber = ((BasedataProp) entityProperty).getDynamicComplexPropertyType().getProperties().containsKey(numberField);

                        for (Iterator iterator = entrys.iterator(); iterator.hasNext(); ) {
                            DynamicObject entryRow = (DynamicObject) iterator.next();
                            DynamicObject bd = (DynamicObject) entryRow.get(entityProperty);
                            if (bd != null) {
                                //ItemClassProp额外记录实体类型
                                String number = containNumber ? bd.getString(numberField) : "";
                                String[] values;
                                if (entityProperty instanceof ItemClassProp) {
                                    // Item-class fields can point at different entity types, so
                                    // the actual type name is stored as a third element.
                                    values = new String[]{String.valueOf(bd.getPkValue()), number, bd.getDataEntityType().getName()};
                                } else {
                                    values = new String[]{String.valueOf(bd.getPkValue()), number};
                                }
                                entrybdvalueList.add(values);
                            } else {
                                // The null placeholder keeps list position i matched to entry row
                                // i.
                                entrybdvalueList.add(null);
                            }
                        }
                        bdContentMap.put(CONTENT, entrybdvalueList);
                        entrydataMap.put(entityProperty.getName(), bdContentMap);
                    } else if (entityProperty instanceof SubEntryProp) {
                        // Whether sub-entry data is collected depends only on the first entry row;
                        // if it has no sub-rows the sub-entry map stays empty even when later rows
                        // have some.
                        DynamicObjectCollection subentrys = ((DynamicObject) entrys.get(0)).getDynamicObjectCollection(entityProperty);
                        HashMap<String, Object> subEntryDataMap = new HashMap<>();
                        if (!(subentrys == null || subentrys.isEmpty())) {
                            getSubEntryBdProperties(entrys, entityProperty, subentrys, subEntryDataMap);
                        }
                        bdentryMap.put(entityProperty.getName(), subEntryDataMap);
                    }
                }
            }
        }
        bdentryMap.put(iDataEntityProperty.getName(), entrydataMap);
    }

    /**
     * Builds, for each base data field of a sub-entry, content nested by entry row and then by
     * sub-row; e.g. two entry rows with 3 and 0 sub-rows give [[a, b, c], []], with null for
     * sub-rows that have no value.
     */
    private void getSubEntryBdProperties(DynamicObjectCollection entrys, IDataEntityProperty entityProperty,
                                         DynamicObjectCollection subentrys,
                                         HashMap<String, Object> subEntryDataMap) {
        DataEntityPropertyCollection subPropties = ((DynamicObject) subentrys.get(0)).getDataEntityType().getProperties();
        for (IDataEntityProperty subProperty : subPropties) {
            if (!(subProperty instanceof AssistantProp)) {
                if (subProperty instanceof BasedataProp) {
                    String numberField = getBasedataPropNumberField(subProperty);
                    HashMap<String, Object> bdContentMap = new HashMap<>();
                    bdContentMap.put("type", ((BasedataProp) subProperty).getBaseEntityId());
                    bdContentMap.put(NUMBER_FIELD, numberField);
                    boolean containNumber = ((BasedataProp) subProperty).getDynamicComplexPropertyType().getProperties().containsKey(numberField);
                    List<Object> entrybdvalueList = new ArrayList<>(entrys.size());
                    for (Iterator iterator1 = entrys.iterator(); iterator1.hasNext(); ) {
                        DynamicObject entry = (DynamicObject) iterator1.next();
                        // Sub-rows are read from every entry row, though the field list came from
                        // the first row's first sub-row.
                        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(entityProperty);
                        List<Object> subentrybdvalueList = new ArrayList<>(entrys.size());
                        if (!(subEntrys == null || subEntrys.isEmpty())) {
                            for (Iterator subiterator = subEntrys.iterator(); subiterator.hasNext(); ) {
                                DynamicObject subEntry = (DynamicObject) subiterator.next();
                                DynamicObject bd = (DynamicObject) subEntry.get(subProperty);
                                if (bd != null) {
                                    String number = containNumber ? bd.getString(numberField) : "";
                                    String[] values;
                                    if (subProperty instanceof ItemClassProp) {
                                        values = new String[]{String.valueOf(bd.getPkValue()), number, bd.getDataEntityType().getName()};
                                    } else {
                                        values = new String[]{String.valueOf(bd.getPkValue()), number};
                                    }
                                    subentrybdvalueList.add(values);
                                } else {
                                    subentrybdvalueList.add(null);
                                }

                            }
                        }
                        entrybdvalueList.add(subentrybdvalueList);
                    }
                    bdContentMap.put(CONTENT, entrybdvalueList);
                    subEntryDataMap.put(subProperty.getName(), bdContentMap);
                }
            }
        }
    }

    /**
     * Fills fields that the generic mapping leaves unset for two entity types: the inter-org
     * settle rule copies the first entry row's currencysource into currencysrc, and the period
     * outline tree copies periodyear into periodyear1; other entities and null are left unchanged.
     */
    private void specialFieldFill(DynamicObject currentObj) {
        if (currentObj != null) {
            String entityName = currentObj.getDynamicObjectType().getName();
            if ("ism_interorgsettlerule".equals(entityName)) {
                if (!currentObj.getDynamicObjectCollection("entryentity").isEmpty()) {
                    currentObj.set("currencysrc", ((DynamicObject) currentObj.getDynamicObjectCollection("entryentity").get(0)).get("currencysource"));
                }
            } else if ("bd_periodoutline_tree".equals(entityName)) {
                currentObj.set("periodyear1", currentObj.get("periodyear"));
            }
        }
    }

    /**
     * Returns the number of records the chosen save path reports as saved; a null save type would
     * fail the switch with a NullPointerException.
     */
    private int doBatchSave(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams, BatchSaveType batchSaveType) {
        int success = 0;
        switch (batchSaveType) {
            case SAVE:
                success = batchSaveByDbSave(entityName, saveDy, sdpOutputParams);
                break;
            case SAVE_OPERATE:
                success = batchSaveBySaveOperate(entityName, saveDy, sdpOutputParams);
                break;
            case AUTO:
            default:
                success = batchSaveAuto(entityName, saveDy, sdpOutputParams);
                break;
        }
        return success;
    }

    private int batchSaveAuto(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success = 0;
        // AUTO saves straight to the database when the entity declares no save operation and
        // otherwise runs the save operation with its validations and plugins.
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityName);
        //无保存操作
        if (operations.getSave() == null) {
            success = batchSaveByDbSave(entityName, saveDy, sdpOutputParams);
        } else {
            success = batchSaveBySaveOperate(entityName, saveDy, sdpOutputParams);
        }
        return success;
    }

    /**
     * Saves straight to the database; the count is the length of the returned array, and on any
     * exception the count is zero and an error naming the entity is appended.
     */
    private int batchSaveByDbSave(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success = 0;
        try {
            Object[] saveObjects = SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
            success = saveObjects.length;
        } catch (Exception e) {
            logger.error(e);
            String error = String.format(ResManager
                    .loadKDString("json通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。", "JsonDataPacketImpl_24", "sys-ricc-platform", new Object[0]), entityName);
            sdpOutputParams.append(error, e);
        }
        return success;
    }

    private int batchSaveBySaveOperate(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success = 0;
        // isStrict is set to "false" and importtag_of_datasource to "true" for every entity;
        // config items and the config tree also get ignorenumbeginwithc.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("importtag_of_datasource", "true");
        boolean isConfigItemsOrTree = StringUtils.equals("ricc_configitems",entityName)
                || StringUtils.equals("ricc_configtree",entityName);
        if(isConfigItemsOrTree){
            option.setVariableValue("ignorenumbeginwithc", "true");
        }

        // The result starts as a failure so that an exception from saveOperate still falls through
        // to the failure message and a zero count.
        OperationResult result = new OperationResult();
        result.setSuccess(false);

        try {
            result = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            logger.error(e);
            String error = String.format(ResManager.loadKDString("实体标识为“%1$s”保存操作执行时出现异常。", "JsonDataPacketImpl_18", "sys-ricc-platform", new Object[0]), entityName);

            sdpOutputParams.append(error, e);
        }

        // On failure the message carries the validation and error details, prefixed by the
        // operation's own message when it has one.
        if (!result.isSuccess()) {
            String message = ResManager.loadKDString("实体标识为“%1$s”数据保存操作执行失败：%2$s", "JsonDataPacketImpl_19", "sys-ricc-platform", new Object[0]);
            String error = String.format(message, entityName, result.getAllErrorOrValidateInfo());

            if (!StringUtils.isEmpty(result.getMessage())) {
                error = String.format(message, entityName, result.getMessage() + result.getAllErrorOrValidateInfo());
            }
            sdpOutputParams.append(error);
            sdpOutputParams.append('\n');
        }
        // The count comes from the successful primary keys, so a partly rejected batch returns
        // fewer than were submitted and batchProcess rolls it back.
        success = result.getSuccessPkIds().size();
        return success;
    }

    /**
     * 批量执行导入，对于每条数据：
     * 1.先按唯一值字段匹配目标环境中的数据，匹配到则更新
     * 2.唯一值未匹配到但目标环境中存在相同ID的数据，则按ID更新
     * 3.都不存在则新建，并沿用源数据的ID
     */
    protected int batchImport(String entityName, List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams, String keyFields, BatchSaveType batchSaveType) {
        // Returns how many records of this batch were saved; records whose field filling fails are
        // left out of the save, so such a batch always counts as partial.
        int result = 0;
        //得到可以批量保存的集合
        List<DynamicObject> saveDyList = new ArrayList<>();

        // Key fields are parsed the same way as on export, e.g. ",number,org" gives {number, org}.
        Set<String> keyFieldsSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));

        // With no cover info, the empty list is passed on to the field mapping.
        List<String> coverFields = new ArrayList<>(1);
        if (!StringUtils.isEmpty(coverInfo)) {
            coverFields = Arrays.asList(coverInfo.trim().replaceFirst(",", "").split(","));
        }

        //通过配置唯一字段查询目标环境中此批次对应的数据
        Map<String, DynamicObject> idsMap = loadDynamicObject2Map(entityName, dataMap, ids, keyFieldsSet);
        logger.info("json导入查到目标环境数据keyset：{}", idsMap.keySet());


        //通过实体标识，查询主实体类型的平台内码集合对应的DynamicObject集合
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Loads target records with the same ids as the source records, for the id match that
        // follows the key match.
        DynamicObject[] tarDataIdMapArr = BusinessDataServiceHelper.load(ids.toArray(new Object[]{}), entityType);
        Map<Object, DynamicObject> tarDataIdMap = Arrays.stream(tarDataIdMapArr).collect(Collectors.toMap(DataEntityBase::getPkValue, y -> y));

        JsonImportHelper helper = new JsonImportHelper(entityName);

        //本批次已经填充成功的数据
        Map<String, DynamicObject> fillSuccessDyo = new HashMap<>();

        for (Object id : ids) {
            //拿到源数据
            Map<String, Object> alldata = (Map<String, Object>) dataMap.get(id);

            //匹配唯一字段
            String key = getDataUniqueStr(dataMap, keyFieldsSet, entityType, id);

            DynamicObject idVal = idsMap.get(key);
            DynamicObject dataIdObject = tarDataIdMap.get(id);
            DynamicObject dyo;
            boolean isNew;
            //唯一值在目标环境中已存在

            if (idVal != null) {

                dyo = idVal;
                isNew = false;
                //附件按目标环境中的内码导入
                ((Map<String, Object>) outputParams.getParam().computeIfAbsent("attIdMap", k -> new HashMap<>(16))).put(String.valueOf(id), idVal.getPkValue());
            } else if (dataIdObject != null) {
                //key值不存在 但是id在目标环境中存在，直接用新的数据覆盖老的数据
                dyo = dataIdObject;
                isNew = false;
            } else {
                //key值不存在 目标环境也不存在 说明这是确实是新数据

                //没有的话新建临时对象
                dyo = BusinessDataServiceHelper.newDynamicObject(entityName);

                // A new record keeps the source id, so ids agree between environments for new
                // data.
                dyo.set("id", id);

                isNew = true;
            }

            // The label for error messages is built before filling, so it reflects the source
            // values even when filling fails.
            StringBuilder fieldMsg = builFieldMsg(keyFieldsSet, dyo, alldata);
            boolean isSuccess = false;

            // Display name of the target type, used in the message for unexpected exceptions.
            LocaleString displayName = dyo.getDynamicObjectType().getDisplayName();
            try {
                //传递最终保存的新增模式
                helper.setIsNew(isNew);
                ((Map<String, Object>) dataMap.get(id)).put("keyfieldsValue", key);
                //这里会递归(必须使用json类型的数据因为要识别基础资料)，所以整个datamap要传过去
                //根据alldata填充dyo对象
                helper.map2DynamicObject(dyo, alldata, dataMap, fillSuccessDyo, coverFields);
                //删去被覆盖的系统字段后，再进行字段补偿
                specialFieldFill(dyo);
                isSuccess = true;

            } catch (RiccBizException e) {
                logger.error(e);
                ResManager.loadKDString("【%1$s】(%2$s)的字段赋值出现异常 %n", "JsonDataPacketImpl_20", "sys-ricc-platform", new Object[0]);
                if (StringUtils.isNotBlank(outputParams.getError())) {
                    outputParams.append(System.lineSeparator());
                }
                // The field label and the exception text are appended, on a new line when earlier
                // errors exist.
                outputParams.append(fieldMsg).append(e.getMessage());
            } catch (Exception e) {
                logger.error(id + "字段赋值出现未检查到的异常：", e);
                String msgTpl = ResManager.loadKDString("【%1$s】(%2$s)的字段赋值出现未检查的异常 %n", "JsonDataPacketImpl_21", "sys-ricc-platform", new Object[0]);
                String msg = String.format(msgTpl, displayName, entityName);
                if (StringUtils.isNotBlank(outputParams.getError())) {
                    outputParams.append(System.lineSeparator());
                }
                //输出错误信息
                outputParams.append(fieldMsg).append(e.getMessage());
            }

            // Only records that filled without error are saved and registered for in-batch
            // references.
            if (isSuccess) {
                saveDyList.add(dyo);
                fillSuccessDyo.put(key, dyo);
            }

        }

        //将集合批量保存
        result = this.doBatchSave(entityName, saveDyList, outputParams, batchSaveType);


        // The count returned by the chosen save path.
        return result;
    }

    /**
     * Builds a label such as "Number【A01】+Name【Foo】:" from the key fields that exist on the
     * entity, using each field's display name ("id" without one gets a resource label) and the
     * source value: base data values come from index 3 of their "bd" array, others from "data".
     * When no key field yields a label, a message about missing key fields is returned instead.
     */
    private static StringBuilder builFieldMsg(Set<String> keyFieldsSet, DynamicObject dyo, Map<String, Object> alldata) {
        StringBuilder fieldMsg = new StringBuilder();

        Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
        Map<String, Object> bdMap = (Map<String, Object>) alldata.get("bd");
        //拼装唯一行信息
        for (String keyField : keyFieldsSet) {
            if (dyo != null && dyo.getDataEntityType().getProperties().get(keyField) != null) {
                LocaleString keyName = ((IDataEntityProperty) dyo.getDataEntityType().getProperties().get(keyField)).getDisplayName();
                String keyNameString = "";
                if (keyName != null) {
                    keyNameString = keyName.getLocaleValue();
                } else if (StringUtils.equals(keyField, "id") && keyName == null) {
                    keyNameString = ResManager.loadKDString("内码", "JsonDataPacketImpl_31", "sys-ricc-platform", new Object[0]);
                }
                if (StringUtils.isNotBlank(keyNameString)) {
                    String value = "";
                    if (dyo != null) {
                        IDataEntityProperty prop = (IDataEntityProperty) dyo.getDataEntityType().getProperties()
                                .get(keyField);
                        if (prop instanceof BasedataProp) {
                            if (bdMap.get(keyField) != null) {
                                List<String> valueList = (List<String>) bdMap.get(keyField);
                                // The size check guards the read of the number at index 3.
                                if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 3) {
                                    value = valueList.get(3);
                                }
                            }
                        } else {
                            value = billMap.get(keyField) == null ? "" : String.valueOf(billMap.get(keyField));

                        }
                    }
                    if (StringUtils.isBlank(value)) {
                        value = "";
                    }
                    if (StringUtils.isNotBlank(fieldMsg)) {
                        fieldMsg.append("+").append(keyNameString).append("【").append(value).append("】");
                    } else {
                        fieldMsg.append(keyNameString).append("【").append(value).append("】");
                    }

                }
            }
        }
        if (StringUtils.isBlank(fieldMsg)) {
            fieldMsg.append(ResManager.loadKDString("配置项未取到唯一键字段，请检查配置项信息；", "JsonDataPacketImpl_30", "sys-ricc-platform", new Object[0]));
        } else {
            fieldMsg.append(":");
        }
        return fieldMsg;
    }

    /**
     * Concatenates the source values of the key fields, in the set's iteration order and without
     * separators: base data contributes its number, multilingual text its zh_CN value, other
     * fields their raw value; e.g. number "A01" and org number "O1" give "A01O1".
     */
    private String getDataUniqueStr(JSONObject dataMap, Set<String> keyFieldsSet, MainEntityType entityType, Object id) {
        StringBuilder srcKey = new StringBuilder();
        JSONObject allData = dataMap.getJSONObject(id.toString());
        JSONObject bdObject = allData.getJSONObject("bd");
        JSONObject dataObject = allData.getJSONObject("data");
        for (String key : keyFieldsSet) {
            IDataEntityProperty property = (IDataEntityProperty) entityType.getProperties().get(key);
            if (property instanceof BasedataProp) {
                JSONArray jsonArray = bdObject.getJSONArray(key);
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    // Empty or absent base data arrays contribute nothing to the key.
                    srcKey.append(jsonArray.toArray()[NUMBER_VAL_INDEX]);
                }
            } else if (property instanceof MuliLangTextProp) {
                JSONObject jsonObject = (JSONObject) dataObject.getJSONObject(key);
                if (jsonObject != null) {
                    srcKey.append(jsonObject.get("zh_CN"));
                }
            } else {
                // A missing value is appended as the text "null".
                srcKey.append(dataObject.get(key));
            }
        }
        return srcKey.toString();
    }

    /**
     * Finds target records whose key-field values occur in this batch and indexes them by a key
     * string built the same way as getDataUniqueStr: base data by the referenced record's number,
     * multilingual text by zh_CN, other fields by their string value.
     */
    private Map<String, DynamicObject> loadDynamicObject2Map(String entityName, JSONObject dataMap, List<Object> ids, Set<String> keyFieldsSet) {
        //通过配置项获取字段
        Set<IDataEntityProperty> queryKeyProps = getQueryKeyProps(entityName, keyFieldsSet);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        QFilter filter;
        //查询本地数据在目标环境中是否存在对应的对应数据
        filter = getKeyFieldFilter(dataMap, ids, queryKeyProps);
        Map<String, DynamicObject> idsMap = new HashMap<>(4);
        // With no key field present on the entity the filter is null and the map stays empty, so
        // every record falls back to the id match or creation.
        if (filter != null) {
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
            // The found keys are loaded as full objects so that reference and multilingual values
            // can be read.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));

            for (DynamicObject dy : dynamicObjects) {
                StringBuilder tarKey = new StringBuilder();
                for (String key : keyFieldsSet) {
                    IDataEntityProperty property = (IDataEntityProperty) entityType.getProperties().get(key);
                    if (property instanceof BasedataProp) {
                        tarKey.append(((DynamicObject) dy.get(key)).get("number"));
                    } else if (property instanceof MuliLangTextProp) {
                        tarKey.append(((Map<String, Object>) dy.get(key)).get("zh_CN"));
                    } else {
                        tarKey.append(dy.getString(key));
                    }
                    idsMap.put(tarKey.toString(), dy);
                }
            }
        }
        return idsMap;
    }

    /**
     * Builds one "in" condition per key field from the values in this batch, joined with AND, e.g.
     * number in {A01, A02} and org.number in {O1}; base data fields filter on the referenced
     * number, and null values are left out.
     */
    private QFilter getKeyFieldFilter(JSONObject dataMap, List<Object> ids, Set<IDataEntityProperty> queryKeyProps) {
        QFilter filter = null;
        for (IDataEntityProperty prop : queryKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            for (Object id : ids) {
                Object keyFieldValue = this.getPropValueFromDataMap(id.toString(), prop, dataMap);
                if (Objects.nonNull(keyFieldValue)) {
                    valueSet.add(keyFieldValue);
                }
            }
            String propName = prop.getName();
            if (prop instanceof BasedataProp) {
                propName = prop.getName() + ".number";
            }
            if (filter == null) {
                filter = new QFilter(propName, "in", valueSet);
            } else {
                filter.and(new QFilter(propName, "in", valueSet));
            }
        }
        return filter;
    }

    /**
     * 获取所有可以参与唯一键过滤的字段属性
     *
     * @param entityName
     * @param keyFieldsSet
     * @return
     */
    private Set<IDataEntityProperty> getQueryKeyProps(String entityName, Set<String> keyFieldsSet) {
        // Keeps only key field names that match properties of the main entity; other names are
        // ignored for the query.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        Set<IDataEntityProperty> queryKeyProps = new HashSet<>(4);
        for (IDataEntityProperty property : properties) {
            for (String keyField : keyFieldsSet) {
                if (property.getName().equals(keyField)) {
                    queryKeyProps.add(property);
                }
            }
        }
        return queryKeyProps;
    }

    /**
     * 从数据包内容中提取key值
     *
     * @param id
     * @param prop
     * @param dataMap
     * @return
     */
    private Object getPropValueFromDataMap(String id, IDataEntityProperty prop, JSONObject dataMap) {
        // Reads one key field's source value with the same rules as getDataUniqueStr, so the query
        // values match the source key strings.
        Object keyFiledValue = null;
        String name = prop.getName();
        JSONObject bdObject = dataMap.getJSONObject(id).getJSONObject("bd");
        JSONObject dataObject = dataMap.getJSONObject(id).getJSONObject("data");
        if (prop instanceof MuliLangTextProp) {
            JSONObject jsonObject = (JSONObject) dataObject.getJSONObject(name);
            if (jsonObject != null) {
                keyFiledValue = jsonObject.get("zh_CN");
            }
        } else if (prop instanceof BasedataProp) {
            JSONArray jsonArray = bdObject.getJSONArray(name);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                keyFiledValue = jsonArray.toArray()[NUMBER_VAL_INDEX];
            }
        } else {
            keyFiledValue = dataObject.get(name);
        }

        return keyFiledValue;
    }

    /**
     * Maps the propagation from getImportTransactionType to a transaction handle; any value not
     * listed gets a not-supported handle.
     */
    private TXHandle getImportTransaction() {
        Propagation importTransactionType = this.getImportTransactionType();
        TXHandle txHandle = null;
        switch (importTransactionType) {
            case REQUIRES_NEW:
                txHandle = TX.requiresNew();
                break;
            case REQUIRED:
                txHandle = TX.required();
                break;
            case NESTED:
                txHandle = TX.nested();
                break;
            case NOT_SUPPORTED:
            default:
                txHandle = TX.notSupported();
                break;
        }
        return txHandle;
    }


    /*
     *********************************************************************
     * 以下代码为扩展点，继承本类后可按需重写 *
     *********************************************************************
     */

    /**
     * 导入前处理，继承后可以根据此更改其处理流程
     *
     * @param sdpInputParams
     * @param sdpOutputParams
     */
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // The default only marks the output successful so the import goes ahead.
        sdpOutputParams.setSuccess(true);
    }

    /**
     * 批量处理之前，将 batchData 转换成map之前做的额外工作 <br>
     * 转换成 map 是在 getDataMap 方法中处理的
     *
     * @param batchData
     */
    protected void beforeConvertToMap(DynamicObject[] batchData) {
    }

    /**
     * 批量导出后，将批量的数据传过来，可以对其做处理<br>
     *
     * @param batchData      批量导出的数据
     * @param batchContentMap the map of this batch <id,data_json_map>
     */
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
    }

    /**
     * 批次导入前
     *
     * @param idList
     * @param dataMap
     * @param outputParams
     */
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap,
                                     SdpOutputParams outputParams) {
    }

    /**
     * 批量导入后，将导入的ID和数据作为参数 <br>
     *
     * @param idList
     * @param dataMap
     * @param outputParams
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap,
                                    SdpOutputParams outputParams) {
    }

    /**
     * 特殊处理，本批数据全部保存成功后在新事务中执行，将导入的ID和数据作为参数，出错时回滚该事务 <br>
     *
     * @param idList
     * @param dataMap
     * @param outputParams
     */
    protected void afterBatchImportForSpecial(List<Object> idList,
                                              JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * 获取本次操作的实体标识
     *
     * @param customParam
     * @return
     */
    protected String getEntityNumber(Map<String, Object> customParam) {
        // The entity is read from the "entitynumber" param; subclasses may derive it differently.
        return (String) customParam.get("entitynumber");
    }


    /**
     * 动态获取，其他插件中重写即可
     * @return
     */
    protected String getKeyFields() {
        // An empty result keeps the key fields configured in the guide record.
        return "";
    }

    /**
     * 获取每次导出的批量大小
     *
     * @return
     */
    protected int getExportBatchSize() {
        // Each export batch, and so each data file, holds at most this many keys.
        return 1000;
    }

    /**
     * 获取每次导入的批量大小
     *
     * @return
     */
    protected int getImportBatchSize() {
        // Each import batch, and so each transaction in batchProcess, holds at most this many
        // records.
        return JsonDataPacketImpl.BATCH_SIZE;
    }

    /**
     * 获取导入事务模式，默认取当前事务的传播方式<br>
     *
     * @return
     */
    protected Propagation getImportTransactionType() {
        // Defaults to the propagation currently in effect.
        return TX.getPropagation();
    }

    /**
     * 获取执行保存方法
     *
     * @return
     */
    protected BatchSaveType getBatchSaveType() {
        // AUTO lets the entity's operations decide between a plain database save and the save
        // operation.
        return BatchSaveType.AUTO;
    }
    /*
     *********************************************************************
     * 以上代码为扩展点 *
     *********************************************************************
     */

    /**
     * 提供数据，委托给配置项的通用实现
     *
     * @param params 基本信息
     * @return
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Supplies data through the shared config-item implementation, with the params passed
        // through unchanged.
        return ConfigItemHelper.generalProvideDataImpl(params);
    }
}
