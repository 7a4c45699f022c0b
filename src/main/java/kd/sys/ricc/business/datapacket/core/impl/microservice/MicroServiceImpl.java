/*
 * Packs and unpacks custom data through a remote microservice whose address, batch size, transfer
 * type and free parameters come from a JSON plugin setting. Export takes the selected rows, or all
 * rows matching the page filters, and splits them into batches. It calls the service's
 * exportPacket method once per batch, writes each returned file into the local directory and
 * finally zips that directory. Import reads an uploaded file (each entry of a .zip, or the single
 * file), sends its bytes or a temp-file URL to importPacket, and tallies per-file results. Every
 * reply is checked by isRightMicroServiceParams before its code is read.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 微服务方式自定义数据打包拆包
 */
public class MicroServiceImpl implements ISubDataPacket {

    private final static Log logger = LogFactory.getLog(MicroServiceImpl.class);

    /**
     * Method names sent to the service; they also decide which reply keys
     * isRightMicroServiceParams demands.
     */
    public final static String EXPORT_PACKET = "exportPacket";
    public final static String IMPORT_PACKET = "importPacket";
    // 数据打包插件相关配置
    public static final String CLOUD = "cloud";
    /**
     * Keys of the plugin JSON that getMicroServiceParam copies into the service address, together
     * with CLOUD above.
     */
    public static final String APP_ID = "appid";
    public static final String SERVICE_NAME = "servicename";
    // 批量处理，每批次数量
    public static final String BATCH_COUNT = "batchcount";
    // 其他自定义参数
    public static final String PARAMS = "params";
    // 微服务服务类
    private final MicroServiceHandler microServiceHandler = new MicroServiceHandler();
    // 字节数组
    public static final String BYTE_ARR = "byte_arr";

    // 微服务分批处理数据出错提示
    private String getMicroFail() {
        // Template whose single %s takes the 1-based batch number; callers append the cause after
        // it.
        return ResManager.loadKDString("微服务分批处理数据出错，批次编号：%s，错误原因：", "MicroServiceImpl_0", "sys-ricc-platform");
    }

    /**
     * 导出数据包
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // Fails fast: the first batch whose call throws, whose reply is unusable or whose code is
        // non-zero ends the export with success false. That skips the final zip and the completion
        // progress, and files already written for earlier batches stay in the local directory.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        ListSelectedRowCollection selectedRows = sdpInputParams.getSelectRows();
        Map<String, Object> param = sdpInputParams.getParam();
        // 页面实体名称
        String entityNumber = (String) param.get("entitynumber");
        String entityName = (String) param.get("entityname");
        // An empty selection means export everything: rows are queried again from the page
        // filters, and the method gives up only if that query is empty too.
        if (selectedRows.isEmpty()) {
            logger.info("微服务方式批量打包导出数据开始");

            String filters = DataPacketHelper.getFilters(param);
            logger.info("微服务批量打包过滤条件：{}", filters);
            selectedRows = CommonQuery.getAllSelectData(entityNumber, filters);
            if (selectedRows.isEmpty()) {
                sdpOutputParams.setSuccess(false);
                sdpOutputParams.append(ResManager.loadKDString("暂无数据可以导出", "MicroServiceImpl_18", "sys-ricc-platform"));
                return sdpOutputParams;
            }
        }
        // The entity number is formatted into the text first, leaving the {} placeholder for the
        // logger to fill with the primary keys.
        logger.info(String.format("%s微服务打包查询的数据id为：{}", entityNumber), selectedRows.getPrimaryKeyValues());

        int totalSize = selectedRows.size();
        // 获取插件配置
        String serviceConfig = (String) param.get("serviceconfig");
        // The plugin config must be a JSON object string; getIntValue yields 0 when batchcount is
        // absent.
        JSONObject obj = JSON.parseObject(serviceConfig);
        int batchCount = obj.getIntValue(BATCH_COUNT);
        String fileTransferType = obj.getString("filetransfertype");
        String custParamStr = obj.getString(PARAMS);

        MicroServiceParam microServiceParam = getMicroServiceParam(obj, EXPORT_PACKET);

        // 分批处理数据列表
        List<List<ListSelectedRow>> splitList = BatchSplitUtil.splitBatch(selectedRows, batchCount);

        // 插件需要的参数
        Map<String, Object> microParamMap = new HashMap<>(5);
        // The same map serves every batch; only listSelectedRowList is replaced inside the loop,
        // so these four entries go unchanged with each call.
        microParamMap.put("entity_number", entityNumber);
        microParamMap.put("entity_name", entityName);
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put(PARAMS, custParamStr);
        microServiceParam.setParas(microParamMap);

        // 导出进度
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        int successCount = 0;
        // 依赖基础资料
        List<Map<String, String>> relyBdList = new ArrayList<>(2);
        // 支持多数据包的基础资料
        List<Map<String, String>> multiDataList = new ArrayList<>(2);
        for (int batchIndex = 0; batchIndex < splitList.size(); ++batchIndex) {
            List<ListSelectedRow> oneBatchList = splitList.get(batchIndex);
            // Replaces the previous batch's rows so each call carries only its own batch.
            microParamMap.put("listSelectedRowList", oneBatchList);
            Map<String, Object> resultMap;
            try {
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception ex) {
                // The message carries the 1-based batch number, so the third batch (index 2)
                // reports 3, and the exception is attached.
                sdpOutputParams.append(String.format(getMicroFail(), batchIndex + 1), ex);
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            // The check returns true when the reply is unusable: empty, no code, non-zero code
            // without msg, or an export reply lacking the key for the transfer type. It has
            // already appended its own message.
            if (isRightMicroServiceParams(resultMap, EXPORT_PACKET, fileTransferType, sdpOutputParams)) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }

            // Reached only after validation confirmed a code key; it is read here as an Integer
            // object.
            int code = (Integer) resultMap.get("code");

            // A non-zero code is a failure reported by the service: its msg is appended to the
            // batch message and dev_msg passed as detail.
            if (code != 0) {
                sdpOutputParams.append(String.format(getMicroFail(), batchIndex + 1) + resultMap.get("msg"),
                        (String) resultMap.get("dev_msg"));
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            } else {
                String localDir = sdpInputParams.getLocalPath();
                // Each batch writes its own file into the same local directory, named from the
                // reply and prefixed with the batch index where a name is returned.
                if (!getFileToLocal(localDir, sdpOutputParams, fileTransferType, resultMap, batchIndex)) {
                    sdpOutputParams.setSuccess(false);
                    return sdpOutputParams;
                }
                // Dependent base-data and multi-packet lists from all batches are concatenated in
                // batch order, duplicates kept; a reply without them adds nothing.
                List<Map<String, String>> batchRelybdList = (List<Map<String, String>>) resultMap.getOrDefault("relybd_list", Collections.emptyList());
                relyBdList.addAll(batchRelybdList);
                List<Map<String, String>> batchMultDataList = (List<Map<String, String>>) resultMap.getOrDefault("multidata_list", Collections.emptyList());
                multiDataList.addAll(batchMultDataList);
            }
            // 当前成功批次数据数
            successCount += oneBatchList.size();

            // 导出进度
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,totalSize, successCount);
        }

        String selectedInfo = setBatchSelectedInfo(splitList, totalSize, entityName);
        // Any batch that did not succeed returned early, so success here means the batch sizes add
        // up to the total row count.
        sdpOutputParams.setSuccess(totalSize == successCount);
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setSelectedInfo(selectedInfo);
            // 压缩后导出压缩包地址
            String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);

            // The aggregated lists are published only on success, for the caller to read from the
            // output params.
            Map<String, Object> outputParams = sdpOutputParams.getParam();
            outputParams.put("relybd_list", relyBdList);
            outputParams.put("multidata_list", multiDataList);
        }

        // 导出进度
        ScheduleUtil.addPacketProgressComplete(addPacketProgress);

        return sdpOutputParams;
    }

    /***
     * 1、获取返回的文件
     * 2、文件存放到本地目录下
     */
    public boolean getFileToLocal(String localDir, SdpOutputParams sdpOutputParams, String fileTransferType,
                                  Map<String, Object> resultMap, int batchIndex) {
        // Current time in milliseconds is the fallback name, used only in byte-array mode when the
        // reply has no file_name; that name carries no batch prefix. Any transfer type other than
        // TempFile is handled as byte-array mode.
        String fileName = System.currentTimeMillis() + "";
        InputStream fileInputStream = null;

        // TempFile mode fetches the file the service left in the temp-file cache at export_url; a
        // missing entry fails the batch.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String exportUrl = (String) resultMap.get("export_url");

            TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(exportUrl);
            if (content == null) {
                sdpOutputParams.append(String.format(getMicroFail(), batchIndex + 1));
                sdpOutputParams.append(String
                        .format(ResManager.loadKDString("从临时文件地址：%s, 获取文件失败。", "MicroServiceImpl_2", "sys-ricc-platform"),
                                exportUrl));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            // Temp-file names get the zero-based batch index as prefix, e.g. 0_ for the first
            // batch.
            fileName = batchIndex + "_" + content.getFilename();
            fileInputStream = content.getInputStream();
        } else {
            byte[] byteArr = (byte[]) resultMap.get(BYTE_ARR);
            String returnFileName = (String) resultMap.get("file_name");
            if (returnFileName != null) {
                // The returned name goes through FileUtils.getFileNameFromPath and gets the batch
                // index as prefix, e.g. 2_ for the third batch.
                fileName = batchIndex + "_" + FileUtils.getFileNameFromPath(returnFileName);
            }
            // An empty array fails the batch just like a missing one.
            if (byteArr == null || byteArr.length == 0) {
                sdpOutputParams.append(String.format(getMicroFail(), batchIndex + 1));
                sdpOutputParams.append(ResManager
                        .loadKDString("获取文件失败，从返回的byte 数组中获取不到文件。", "MicroServiceImpl_3", "sys-ricc-platform"));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            fileInputStream = new ByteArrayInputStream(byteArr);
        }
        File tmp = FileUtils.createFile(localDir + File.separator + fileName);
        // The output stream closes with the try block. The input stream, from the cache or the
        // byte array, is not a resource here and is closed in finally. A close failure is only
        // logged and does not change the true result.
        try (OutputStream os = new FileOutputStream(tmp)) {
            FileUtils.inputStreamToOutputStream(fileInputStream, os);
        } catch (IOException ioException) {
            sdpOutputParams.append(String.format(
                    ResManager.loadKDString("%s获取文件失败。", "MicroServiceImpl_4", "sys-ricc-platform"),
                    getMicroFail(), batchIndex + 1), ioException);
            sdpOutputParams.setSuccess(false);
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("微服务流关闭失败。", e);
                }
            }
        }
        return true;
    }

    /**
     * 设置分批处理数据的选定信息
     *
     * @param splitList  分批处理后的数据列表
     * @param totalSize  数据总数
     * @param entityName 实体名称
     * @return 分批处理数据选定信息字符串
     */
    public String setBatchSelectedInfo(List<List<ListSelectedRow>> splitList, int totalSize, String entityName) {
        // Builds the text listing of exported rows: a total line, a column header, then per batch
        // a banner and one line per row. The serial number continues across batches, so batches
        // [[a,b],[c]] give banner 1, rows 1 and 2, banner 2, row 3.
        StringBuilder selectedInfo = new StringBuilder();
        int batchNum = 1;
        int serialNum = 1;
        // 标记是否为空名称
        boolean emptyName = false;

        for (List<ListSelectedRow> listSelectedRows : splitList) {
            selectedInfo.append(String.format(
                    ResManager.loadKDString("----分批数据，批次编号：%s----%n", "MicroServiceImpl_5", "sys-ricc-platform"),
                    batchNum));
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                // A row with neither number nor name is listed by primary key. The flag then
                // switches the header of the whole listing to serial number plus id.
                if (StringUtils.isEmpty(listSelectedRow.getNumber())
                        && StringUtils.isEmpty(listSelectedRow.getName())) {
                    selectedInfo.append(String.format("%s\t\t%s\t\t%n", serialNum++, listSelectedRow.getPrimaryKeyValue()));
                    emptyName = true;
                } else {
                    selectedInfo.append(String.format("%s\t\t%s\t\t%s%n", serialNum++, listSelectedRow.getNumber(),
                            listSelectedRow.getName()));
                }
            }
            batchNum++;
        }
        // Headers are inserted at the front after the loop because emptyName is known only once
        // every row has been seen. Inserting the total afterwards places it above the header.
        selectedInfo.insert(0, emptyName ? String.format("%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName)
                : String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        selectedInfo.insert(0,
                String.format(ResManager.loadKDString("总数据：%d条%n", "MicroServiceImpl_1", "sys-ricc-platform"), totalSize));
        return selectedInfo.toString();
    }

    /**
     * 判断微服务返回参数是否正确
     */
    public boolean isRightMicroServiceParams(Map<String, Object> resultMap, String method, String fileTransferType,
                                             SdpOutputParams sdpOutputParams) {
        // Returns true when the reply is unusable and false when the caller may go on; every true
        // result appends an explanatory message first. Import replies need only code, and msg when
        // the code is non-zero; export replies with code 0 also need their file key.
        if (resultMap == null || resultMap.isEmpty()) {
            sdpOutputParams.append(String.format(ResManager.loadKDString(
                    "微服务返回参数为空，请确认。%1$s方法需要返回map参数为%2$s", "MicroServiceImpl_7",
                    "sys-ricc-platform"), method, EXPORT_PACKET.equals(method) ?
                    ResManager.loadKDString("code,msg,export_url（传输类型为临时文件时），byte_arr（传输类型为byte数组时）",
                            "MicroServiceImpl_8", "sys-ricc-platform") :
                    "code,msg"));
            return true;
        }

        if (!resultMap.containsKey("code")) {
            sdpOutputParams
                    .append(ResManager.loadKDString("微服务返回参数异常，必须返回code（微服务执行状态）。", "MicroServiceImpl_9", "sys-ricc-platform"));

            return true;
        }

        // The code is parsed from its string form, so a non-numeric value throws
        // NumberFormatException out of this method.
        int code = Integer.parseInt(resultMap.getOrDefault("code", 1).toString());
        if (code != 0 && !resultMap.containsKey("msg")) {
            sdpOutputParams.append(ResManager
                    .loadKDString("处理的数据未成功时，必须返回msg（错误信息）,可选返回dev_msg（堆栈信息）。", "MicroServiceImpl_10", "sys-ricc-platform"));
            return true;
        }

        // Only an export reply with a success code needs the file key; import needs nothing more.
        if (code == 0) {
            if (EXPORT_PACKET.equals(method)) {
                return !isRightExportMicroServiceParams(resultMap, fileTransferType, sdpOutputParams);
            }
        }

        return false;
    }

    /**
     * 判断导出方法参数是否正确
     */
    public boolean isRightExportMicroServiceParams(Map<String, Object> resultMap, String fileTransferType,
                                                   SdpOutputParams sdpOutputParams) {
        // Returns true when the key for the transfer type is present; only key presence is
        // checked, not the value. Any type other than ByteArray, null included, requires
        // export_url.
        if (FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
            if (!resultMap.containsKey("byte_arr")) {
                sdpOutputParams.append(
                        ResManager.loadKDString("导出数据必须返回byte_arr（导出的byte数组）。", "MicroServiceImpl_11", "sys-ricc-platform"));
                return false;
            }
        } else {
            if (!resultMap.containsKey("export_url")) {
                sdpOutputParams.append(ResManager
                        .loadKDString("导出数据必须返回export_url（导出的临时文件地址）。", "MicroServiceImpl_12", "sys-ricc-platform"));
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the plugin config from the guide object's plugin field, builds one parameter map, and
     * runs executeMicroImportPacket per zip entry or once for a non-zip file. A file that fails is
     * recorded without stopping later entries. An IOException while reading stops the remaining
     * entries, yet getFileImportTips still reports the counts reached so far.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        Map<String, Object> customParam = (Map<String, Object>) param.get("custparam");
        String fileUrl = (String) param.get("fileUrl");
        String fileName = (String) param.get("fileName");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String serviceConfig = guide.getString("plugin");
        JSONObject obj = JSON.parseObject(serviceConfig);
        String fileTransferType = obj.getString("filetransfertype");
        String microCustomParamStr = obj.getString(PARAMS);
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, IMPORT_PACKET);
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;

        Map<String, Object> microParamMap = new HashMap<>(8);
        microParamMap.put("entity_number", guide.getString("page.number"));
        microParamMap.put("entity_name", guide.getString("name"));
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put(PARAMS, microCustomParamStr);
        microServiceParam.setParas(microParamMap);

        // Custom entries are merged after the standard keys, so a custom entry with the same key
        // replaces entity_number, entity_name, file_transfer_type or params.
        if (customParam != null) {
            microParamMap.putAll(customParam);
        }
        // Only a lower-case .zip suffix selects unpacking; any other name is sent as one file.
        if (fileName.endsWith(".zip")) {
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                    ZipEntry entry;
                    // Every entry, directories included, counts toward the total. Passing the
                    // ZipInputStream itself works because its reads end at the end of the current
                    // entry, so each call gets only that entry's bytes.
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        totalFileNum++;
                        boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams,
                                microParamMap, zipInputStream, entry.getName());
                        if (importSuccess) {
                            successFileNum++;
                        }
                    }
                }
            } catch (IOException ioException) {
                logger.error(ioException);
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常。", "MicroServiceImpl_15", "sys-ricc-platform"), ioException);
                sdpOutputParams.setSuccess(false);
            }
        } else {
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                // A non-zip upload always counts as exactly one file.
                totalFileNum = 1;
                boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams,
                        microParamMap, inputStream, fileName);
                if (importSuccess) {
                    successFileNum = 1;
                }
            } catch (IOException ioException) {
                logger.error(ioException);
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常。", "MicroServiceImpl_15", "sys-ricc-platform"), ioException);
                sdpOutputParams.setSuccess(false);
            }
        }
        getFileImportTips(sdpOutputParams, totalFileNum, successFileNum);
        return sdpOutputParams;
    }

    /**
     * 执行微服务数据包导入
     */
    private boolean executeMicroImportPacket(String fileTransferType, MicroServiceParam microServiceParam,
                                             SdpOutputParams sdpOutputParams, Map<String, Object> microParamMap, InputStream fileInputStream,
                                             String fileName) throws IOException {
        // Puts this file's name and content, as bytes or a temp URL, into the shared map,
        // replacing the previous file's values, then calls the service. Returns false with
        // messages appended on any failure; an IOException while copying the input goes to the
        // caller.
        microParamMap.put("file_name", fileName);

        Map<String, Object> resultMap;
        // The whole file is buffered in memory first, since both transfer modes need the complete
        // content.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            FileUtils.inputStreamToOutputStream(fileInputStream, byteArrayOutputStream);
            getImportFileParams(fileTransferType, microParamMap, fileName, byteArrayOutputStream);
            try {
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception ex) {
                sdpOutputParams.append(String.format(ResManager
                        .loadKDString("微服务分批导入数据出错，批次文件：%1$s, 错误原因：%2$s",
                                "MicroServiceImpl_13", "sys-ricc-platform"), fileName, ex.getMessage()), ex);
                sdpOutputParams.setSuccess(false);
                return false;
            }
        }
        // Validation for import only requires code, plus msg when the code is non-zero.
        if (isRightMicroServiceParams(resultMap, IMPORT_PACKET, fileTransferType, sdpOutputParams)) {
            return false;
        }
        int code = (Integer) resultMap.get("code");
        if (code != 0) {
            sdpOutputParams.append(String.format(ResManager
                    .loadKDString("文件名：%1$s, 数据处理出错，错误原因：%2$s",
                            "MicroServiceImpl_14", "sys-ricc-platform"), fileName, resultMap.get("msg")),
                    (String) resultMap.get("dev_msg"));
            sdpOutputParams.setSuccess(false);
            return false;
        }
        return true;
    }

    /**
     * 获取导入数据时需要的文件参数
     */
    public void getImportFileParams(String fileTransferType, Map<String, Object> microParamMap, String fileName, ByteArrayOutputStream byteArrayOutputStream) {
        // TempFile mode stores the bytes in the temp-file cache for 8*60*60 = 28800 seconds (eight
        // hours) and sends the URL as import_url. Other modes send the raw bytes as byte_arr.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempFileUrl = cache.saveAsUrl(fileName, byteArrayOutputStream.toByteArray(), 8 * 60 * 60);
            // A relative cache URL, one starting with tempfile and containing no http, is made
            // absolute with the domain context URL so the remote service can reach it.
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
            microParamMap.put("import_url", tempFileUrl);
        } else {
            microParamMap.put(BYTE_ARR, byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * 导入文件提示
     */
    public void getFileImportTips(SdpOutputParams sdpOutputParams, int totalFileNum, int successFileNum) {
        // Success needs at least one file and all of them imported; with zero files the all-failed
        // branch runs with a total of 0. Example: 3 files with 2 imported give the partial
        // message, success false, successCount 2 and failedCount 1. Summary messages are put ahead
        // of the per-file errors.
        if (totalFileNum > 0 && successFileNum == totalFileNum) {
            sdpOutputParams.setSuccess(true);
        } else if (successFileNum > 0) {
            sdpOutputParams.getError().insert(0, String
                    .format(ResManager.loadKDString("存在导入不成功的文件，总文件数：%1$s,成功文件数：%2$s",
                            "MicroServiceImpl_16", "sys-ricc-platform"), totalFileNum, successFileNum));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0, String.format(ResManager
                    .loadKDString("文件全部导入不成功的，总文件数：%s；", "MicroServiceImpl_17", "sys-ricc-platform"),
                            totalFileNum));
            sdpOutputParams.setSuccess(false);
        }
        // Both counts are stored whatever the outcome.
        Map<String, Object> param = sdpOutputParams.getParam();
        param.put("successCount", successFileNum);
        param.put("failedCount", totalFileNum - successFileNum);
        sdpOutputParams.setParam(param);
    }

    /**
     * 获取微服务参数
     */
    public MicroServiceParam getMicroServiceParam(JSONObject obj, String methodName) {
        // Builds the service address from the cloud, appid and servicename keys, which become null
        // when absent. Callers set the call parameters separately.
        String cloudNumber = obj.getString(CLOUD);
        String appNumber = obj.getString(APP_ID);
        String serviceName = obj.getString(SERVICE_NAME);

        MicroServiceParam microServiceParam = new MicroServiceParam();
        microServiceParam.setCloudNumber(cloudNumber);
        microServiceParam.setAppNumber(appNumber);
        microServiceParam.setServiceName(serviceName);
        microServiceParam.setMethodName(methodName);

        return microServiceParam;
    }

    /**
     * Calls the service's provideData method for preview without setting any parameters. On an
     * exception the reply stays the empty map, and errMessage and success are added either way;
     * success is true exactly when no exception occurred.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        String serviceConfig = (String) params.get("serviceconfig");
        JSONObject obj = JSON.parseObject(serviceConfig);
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, "provideData");
        Map<String, Object> resultMap = new HashMap<>(2);
        StringBuilder errMessage = new StringBuilder();
        try {
            resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
        } catch (Exception e) {
            logger.error("调用预览微服务出错", e);
            errMessage.append(e.getMessage());
        }
        resultMap.put("errMessage", errMessage.toString());
        resultMap.put("success", errMessage.length() == 0);
        return resultMap;
    }
}
