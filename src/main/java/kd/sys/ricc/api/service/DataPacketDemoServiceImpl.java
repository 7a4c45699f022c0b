/*
 * Exports the selected records of an entity into a transfer package, and imports such packages
 * back, by turning a service call's parameter map into calls on JsonDataPacketImpl. Export fills
 * SdpInputParams with the selected rows, a newly created local directory and the entity's
 * microService config item from ricc_configitems. It then returns the package either as a
 * temporary-file URL or as a byte array, together with a generated file name and a dependency list
 * holding the root admin org. Import reads the package from a temp URL or from bytes and passes
 * each zip entry, or the whole stream, to importFile, which parses the JSON and saves it. All
 * errors collect in one SdpOutputParams, whose error text decides the result code.
 */
package kd.sys.ricc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sys.ricc.api.IDataPacketDemoService;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;

/**
 * 微服务数据迁移调用
 * Description: 传输包导入导出Demo类
 */
public class DataPacketDemoServiceImpl implements IDataPacketDemoService {

    private static final Log logger = LogFactory.getLog(DataPacketDemoServiceImpl.class);

    /**
     * Expects entity_number, entity_name, file_transfer_type and listSelectedRowList (a List of
     * ListSelectedRow) in params; the same map is changed in place, gaining entitynumber,
     * entityname and guideId, and is then handed whole to the exporter.
     */
    @Override
    public Map<String, Object> exportPacket(Map<String, Object> params) {
        String entityNumber = (String) params.get("entity_number");
        String fileTransferType = (String) params.get("file_transfer_type");
        params.put("entitynumber", entityNumber);
        // JSON导出读取配置项的唯一值字段等信息：取该实体的微服务配置项
        params.put("entityname", params.get("entity_name"));
        // guideId carries the single config row whose page number matches the entity and whose
        // import type is microService, with its key fields and attachment settings.
        params.put("guideId", QueryServiceHelper.queryOne("ricc_configitems", "page.basedatafield.number as entityid, keyfields, istransferattach, attachmentfield",
                new QFilter("page.number", "=", entityNumber).and("importtype", "=", "microService").toArray()));
        List<ListSelectedRow> listSelectedRowList = (List<ListSelectedRow>) params.get("listSelectedRowList");
        JsonDataPacketImpl jsonDataPacket = new JsonDataPacketImpl();
        SdpInputParams inParam = new SdpInputParams();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        listSelectedRows.addAll(listSelectedRowList);
        // The exporter writes under a freshly generated local path, which must exist before
        // exportPacket runs.
        String localPath = FileUtils.generateLocalPath();
        FileUtils.checkAndCreateDir(localPath);
        inParam.setSelectRows(listSelectedRows);
        inParam.setLocalPath(localPath);
        inParam.setParam(params);
        SdpOutputParams sdpOutputParams = jsonDataPacket.exportPacket(inParam);
        Map<String, Object> returnMap = new HashMap<>();
        // On export failure the map holds only msg and dev_msg: no code, file_name or relybd_list
        // keys are added.
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg", sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg", sdpOutputParams.getDevErrorStr());
            return returnMap;
        }
        String filePath = sdpOutputParams.getExportFilePath();
        // Calling equals on the constant means a missing file_transfer_type is treated as false
        // and falls through to the byte-array branch.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String tempUrl = FileUtils.getTempUrlFormLocalFile(filePath, 0);
            returnMap.put("code", 0);
            returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketDemoServiceImpl_0", "sys-ricc-platform"));
            returnMap.put("export_url", tempUrl);
            // 组装多区信息
            List<Map<String, Object>> multdataList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap<>(2);
            dataMap.put("entity_number", entityNumber);
            dataMap.put("export_url", tempUrl);
            List<Map<String, Object>> selectedInfo = new ArrayList<>();
            Map<String, Object> selectedMap = new HashMap<>(2);
            selectedMap.put("id", 1708617659693710336L);
            selectedMap.put("number", "ricc_unittest_byte_add");
            selectedMap.put("name", ResManager.loadKDString( "ricc微服务添加到传输包测试数据", "DataPacketDemoServiceImpl_5", "sys-ricc-platform"));
            Map<String, Object> selectedMap1 = new HashMap<>(2);
            selectedMap1.put("id", 1708618611507116032L);
            selectedMap1.put("number", "riccunittest_tempfile_add");
            selectedMap1.put("name", ResManager.loadKDString("ricc微服务临时文件添加到传输包测试数据", "DataPacketDemoServiceImpl_6", "sys-ricc-platform"));
            selectedInfo.add(selectedMap);
            selectedInfo.add(selectedMap1);
            dataMap.put("selected_info", selectedInfo);
            multdataList.add(dataMap);
            returnMap.put("multidata_list", multdataList);
        } else {
            // The whole package file is read into memory; try-with-resources closes both streams
            // even when the copy fails.
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                 FileInputStream fileInputStream = new FileInputStream(filePath)) {
                FileUtils.inputStreamToOutputStream(fileInputStream, byteArrayOutputStream);
                returnMap.put("code", 0);
                returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketDemoServiceImpl_0", "sys-ricc-platform"));
                returnMap.put("byte_arr", byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                logger.error(e);
                returnMap.put("code", 1);
                returnMap.put("msg", String.format(ResManager.loadKDString("导出失败，%s", "DataPacketDemoServiceImpl_1", "sys-ricc-platform"), e.getMessage()));
                returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            }
        }
        // The name is the current epoch milliseconds followed by _micro.zip, so two calls in the
        // same millisecond get the same name.
        returnMap.put("file_name", System.currentTimeMillis() + "_micro.zip");
        // 组装关联基础资料默认带出的数据
        List<Map<String, Object>> relybdList = new ArrayList<>(2);
        Map<String, Object> relybdMap = new HashMap<>(2);
        relybdMap.put("entity_number", "bos_adminorg");
        List<Object> dataList = new ArrayList<>(8);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        dataList.add(rootOrgId);
        relybdMap.put("id_list", dataList);
        relybdList.add(relybdMap);
        returnMap.put("relybd_list", relybdList);
        return returnMap;
    }

    /**
     * Reads file_transfer_type, import_url (temp-file branch), byte_arr (other branch) and
     * file_name; a missing file_name throws at endsWith and is reported through the catch below
     * with code 1.
     */
    @Override
    public Map<String, Object> importPacket(Map<String, Object> params) {
        String fileTransferType = (String) params.get("file_transfer_type");
        SdpInputParams inParam = new SdpInputParams();
        Map<String, Object> resmap = new HashMap<>(1);
        String fileUrl =  (String) params.get("import_url");
        String fileName =  (String) params.get("file_name");
        inParam.setParam(resmap);
        // 传输包导入操作
        JsonDataPacketImpl jsonDataPacket = new JsonDataPacketImpl();
        // One output object is shared by every importFile call, so errors from all entries pile up
        // together.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> returnMap = new HashMap<>();
        InputStream in;
        try {
            if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
                // 临时文件导入
                TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(fileUrl);
                in = cacheContentFromTempUrl.getInputStream();
            } else {
                // 字节数组文件获取
                byte[] bytes = (byte[]) params.get("byte_arr");
                in = new ByteArrayInputStream(bytes);
            }
            // The match is case-sensitive, so a name ending in ZIP is parsed as a single JSON file
            // rather than unzipped.
            if (fileName.endsWith("zip")) {
                try (ZipInputStream zipInputStream = new ZipInputStream(in)) {
                    ZipEntry zipEntry;
                    // getNextEntry places the stream at the start of the entry's data, and
                    // importFile reads up to that entry's end, so each entry is parsed on its own.
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        importFile(zipInputStream, jsonDataPacket, sdpOutputParams);
                    }
                }
            } else {
                importFile(in, jsonDataPacket, sdpOutputParams);
            }
            // 传输包内，错误信息存在则为导入失败
            sdpOutputParams.setSuccess(sdpOutputParams.getError().length() <= 0);
            returnMap.put("msg", sdpOutputParams.getError());
            returnMap.put("dev_msg", sdpOutputParams.getDevError());
            returnMap.put("code", sdpOutputParams.getError().length() <= 0 ? 0 : 1);
        } catch (Exception e) {
            logger.error(e);
            returnMap.put("msg", e.getMessage());
            returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            returnMap.put("code", 1);
            return returnMap;
        }
        // Because isSuccess was just set from the error text, this replaces msg and dev_msg with
        // the getErrorStr and getDevErrorStr forms whenever errors exist.
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg", sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg", sdpOutputParams.getDevErrorStr());
            returnMap.put("code", 1);
            return returnMap;
        }
        return returnMap;
    }

    /**
     * Parses one whole stream as a JSON object and saves its records; each failure is appended to
     * sdpOutputParams and the method returns without throwing, so later zip entries still run.
     */
    private void importFile(InputStream in, JsonDataPacketImpl jsonDataPacket, SdpOutputParams sdpOutputParams) {
        JSONObject dataMap = null;
        try {
            String resStr = FileUtils.inputStreamToString(in);
            dataMap = JSON.parseObject(resStr);
        } catch (JSONException e) {
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("子包数据转换json失败，原因：%s", "DataPacketDemoServiceImpl_2", "sys-ricc-platform"), e.getMessage()), CommonUtil.getExceptionDetailInfo(e));
            return;
        }
        if (dataMap == null) {
            sdpOutputParams.append(ResManager.loadKDString("获取文件数据失败！", "DataPacketDemoServiceImpl_3", "sys-ricc-platform"));
            return;
        }
        // keySet is a view of the JSONObject's keys, so removing entityType below also removes it
        // from idSet, leaving only the other top-level keys.
        Set<String> idSet = dataMap.keySet();
        String entryentity = null;
        // The package must carry a non-null entityType; for {"entityType":"x","101":{...}},
        // entryentity becomes "x" and idSet becomes {"101"}.
        if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
            entryentity = String.valueOf(dataMap.remove("entityType"));
        } else {
            sdpOutputParams.append(ResManager.loadKDString("没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏", "DataPacketDemoServiceImpl_4", "sys-ricc-platform"));
            return;
        }
        // Records are matched on id alone here, not on the configured keyfields that export looks
        // up.
        String keyFields = "id";
        jsonDataPacket.synOnBatchResumeMode(sdpOutputParams, dataMap, entryentity, idSet, keyFields
                , JsonDataPacketImpl.BatchSaveType.SAVE_OPERATE);
    }
}
