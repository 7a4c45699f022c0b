/*
 * Packs selected application metadata into a transfer packet and uploads it. exportPack finds or
 * creates a ricc_datapacket record. metaDataExport groups the selected app ids by business cloud,
 * and createSubDataPacketByCloud builds one sub-packet per cloud. For each app it writes the
 * chosen metadata kinds into a temporary folder tree, zips the app into a "-dm" zip, then zips
 * those into one cloud package, uploads it and builds an entry row. The rows are saved in one
 * batch against the root packet. The cloudIdMapping field is filled during grouping and read while
 * packing, so grouping must come first. Errors and notices build up in one shared StringBuilder,
 * which is returned to the caller.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps one piece of per-call state, cloudIdMapping, which each metaDataExport call rebuilds
 * through appListGroupByCloud before any cloud is packed.
 */
public class MetaDataPackServiceImpl {

    private static final Log logger = LogFactory.getLog(PackSchemeServiceImpl.class);

    /**
     * Key of the Boolean flag in every result map that this class returns.
     */
    private static final String SUCCESS = "success";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String BIZCLOUD = "bizcloud";

    private static final String DATAMODEL = "datamodel";

    /**
     * Separator placed between the cloud id and the cloud number in grouping keys. It is later
     * passed to String.split as a regex, where the three characters match literally, so the key
     * "123'-'fi" splits into "123" and "fi".
     */
    private static final String REGEX = "'-'";

    /**
     * Maps a cloud primary key to its bos_devportal_bizcloud record (id, name, number). It is
     * looked up with each app's bizcloud id while packing, to get the lower-cased cloud number and
     * the cloud name.
     */
    private Map<Object, DynamicObject> cloudIdMapping;

    /**
     * The result carries only success=TRUE and no msg entry.
     */
    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.TRUE);
        return result;
    }

    /**
     * The result holds success=FALSE and the given text under "msg".
     */
    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.FALSE);
        result.put("msg", msg);
        return result;
    }

    /**
     * 导出元数据部分，只导出元数据上传到ricc_datapacket、ricc_sub_datapacket
     */
    public Map<String, Object> exportPack(Long packetId, Map<String, Map<String, List<Object>>> params) {
        logger.info("微服务元数据打包开始  参数：{}", params);
        // A null or empty selection is rejected before any packet is looked up or created, so bad
        // input never leaves an empty packet behind.
        if (params == null || params.isEmpty()) {
            return fail(
                    ResManager.loadKDString("参数错误，请检查", "MetaDataPackServiceImpl_0", "sys-ricc-platform"));
        }
        StringBuilder msg = new StringBuilder();
        // Returns either an existing packet or a newly saved one. Null means msg already explains
        // why (no permission or a failed save), and that text is returned as is.
        ListSelectedRow selectPacket = getSelectRow(packetId, msg);
        if (selectPacket == null) {
            return fail(msg.toString());
        }
        logger.info("微服务打包元数据传输包编码为：{}", selectPacket.getNumber());
        boolean success = metaDataExport(selectPacket, params, msg);
        // Only a call with no packet chosen (null or 0) counts as new. A packet created for it is
        // deleted again if the export fails, so a failed run leaves no orphan record.
        boolean isNewPacket = packetId == null || packetId == 0;
        Map<String, Object> result = new HashMap<>(4);
        if (!success && isNewPacket) {
            // 导出失败，删除有问题的传输包
            DeleteServiceHelper.delete("ricc_datapacket",
                    new QFilter("id", "in", selectPacket.getPrimaryKeyValue()).toArray());
        } else {
            // The packet name is returned only when the packet still exists after this call.
            result.put("packetName", selectPacket.getName());
        }
        // 如果导出失败，msg返回到前台
        result.put(SUCCESS, success);
        // msg is returned even on success, because it may hold per-type notices such as skipped
        // empty types.
        result.put("msg", msg);
        return result;
    }

    /**
     * 新建或选择一个传输包用来下载元数据.
     */
    private ListSelectedRow getSelectRow(Long packetId, StringBuilder msg) {
        ListSelectedRow selectedPacket = new ListSelectedRow();
        // With a packetId, the existing packet's name, number and id are copied into the row. If
        // no record matches, the code falls through to creating one.
        if (packetId != null) {
            DynamicObject packet = QueryServiceHelper.queryOne("ricc_datapacket",
                    "id,name,number",
                    new QFilter[]{new QFilter("id", "=", packetId)});
            if (packet != null) {
                selectedPacket.setName(packet.getString("name"));
                selectedPacket.setNumber(packet.getString("number"));
                selectedPacket.setPrimaryKeyValue(packet.get("id"));
                return selectedPacket;
            }
        }
        // 没有选择传输包或未找到已选择的传输包,需要检查新增权限和保存权限
        boolean hasNewPacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "ricc", "ricc_datapacket", "47156aff000000ac");
        boolean hasSavePacketPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "ricc", "ricc_datapacket", "0=KX5+QVF5+R");
        if (hasNewPacketPerm && hasSavePacketPerm) {
            // createPacket can also return null, with the save error already appended to msg.
            return createPacket(msg, packetId);
        } else {
            msg.append(ResManager.loadKDString("您没有传输包的新增或保存权限，请联系管理员检查。",
                    "MetaDataPackServiceImpl_1", "sys-ricc-platform"));
        }
        return null;
    }

    private ListSelectedRow createPacket(StringBuilder msg, Long packetId) {
        ListSelectedRow selectPacket = new ListSelectedRow();
        DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        // A nonzero packetId that matched no record becomes the new record's primary key. Null or
        // 0 makes DB.genLongId produce a fresh id.
        long id = (packetId != null && packetId != 0) ? packetId : DB.genLongId("ricc_datapacket");
        newPacket.set("id", id);
        // New packets start at version 0 with status "A", enabled, with download count 0 and type
        // METADATA.
        newPacket.set("packetversion", 0);
        newPacket.set("status", "A");
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");
        newPacket.set("packettype", DataPacketTypeEnum.METADATA.getVal());
        LocalDateTime today = LocalDateTime.now();
        // The name suffix is month, day, hour and minute as eight digits with no year. Names
        // created in the same minute are therefore identical, and they are not unique across
        // years.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMddHHmm");
        String currentDateStr = today.format(formatter);
        String packetName = String
                .format(ResManager.loadKDString("元数据打包%s", "MetaDataPackServiceImpl_2", "sys-ricc-platform"),
                        currentDateStr);
        newPacket.set("name", packetName);
        // The code rule is asked for a number only after the other fields are set, because it
        // receives the filled object as its input.
        String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", readNumber);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        // A failed save is logged, its message is appended to msg, and the method returns null.
        // The caller then reports the failure without going further.
        try {
            SaveServiceHelper.save(new DynamicObject[]{newPacket});
        } catch (Exception e) {
            logger.error("创建传输包时出现异常", e);
            msg.append(ResManager
                    .loadKDString("创建传输包时出现异常，保存失败：", "MetaDataPackServiceImpl_3", "sys-ricc-platform"))
                    .append(e.getMessage());
            return null;
        }
        selectPacket.setName(packetName);
        selectPacket.setNumber(readNumber);
        selectPacket.setPrimaryKeyValue(id);
        return selectPacket;
    }

    /**
     * 导出选中的元数据.
     */
    private boolean metaDataExport(ListSelectedRow listSelectedRow, Map<String, Map<String, List<Object>>> params,
            StringBuilder msg) {
        // key 是应用id，分类 类型及所有信息
        Set<String> selectAppList = params.keySet();
        // 根据应用的id反查应用的名称和集群
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        // Loads only the selected apps that still exist, together with their cloud reference. Ids
        // with no record just drop out.
        DynamicObject[] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
                "id,number,isv,name,version,bizcloud.id as cloudid,bizcloud",
                new QFilter[]{idFilter});
        // If none of the selected apps is found, nothing is packed and the method fails with a
        // message.
        if (appInfos.length <= 0) {
            msg.append(
                    ResManager.loadKDString("勾选的应用信息异常，可能已被删除",
                            "MetaDataPackServiceImpl_4",
                            "sys-ricc-platform"));
            return false;
        }
        // The first loaded app supplies the cloud number, app number and version. These name the
        // temporary folders and the outer zip of every cloud, and the same version is used for
        // every app's datamodel.
        String defaultCloudNum = ((DynamicObject) appInfos[0].get(BIZCLOUD)).getString("number");
        String defaultAppNum = appInfos[0].getString("number");
        String defaultAppVersion = appInfos[0].getString("version");
        // Must run before the loop, because it fills cloudIdMapping, which
        // createSubDataPacketByCloud reads for each app.
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos);
        List<DynamicObject> subDataPackets = new ArrayList<>(cloudAppListMap.size());
        try {
            for (Map.Entry<String, List<String>> cloudMapping : cloudAppListMap.entrySet()) {
                DynamicObject subDataPacket = createSubDataPacketByCloud(listSelectedRow, cloudMapping,
                        defaultCloudNum,
                        defaultAppNum, defaultAppVersion, params, msg);
                // Sub-packets are only collected here. Nothing is linked to the root packet until
                // every cloud has been packed and uploaded.
                if (subDataPacket != null) {
                    subDataPackets.add(subDataPacket);
                } else {
                    // A missing sub-packet for any cloud aborts the whole export. The message
                    // names that cloud's app ids.
                    throw new RiccBizException(
                            String.format(ResManager.loadKDString("导出元数据发生异常：异常应用id为 %s ",
                                    "MetaDataPackServiceImpl_5", "sys-ricc-platform"),
                                    Arrays.toString(cloudMapping.getValue().toArray())));
                }
            }
            // 创建分录行，写入信息，并关联根传输包
            SubDataPacketDispatch.saveBatchSubDataPacket(listSelectedRow.getPrimaryKeyValue(), subDataPackets);

        } catch (Exception e) {
            // Any failure in any cloud skips the batch save, so no entry rows are stored for this
            // run. The exception text and its details go into msg.
            logger.error("导出元数据发生异常", e);
            msg.append(e.getMessage()).append(CommonUtil.getExceptionDetailInfo(e));
            return false;
        }
        return true;
    }

    // 以云为单元创建子传输包
    private DynamicObject createSubDataPacketByCloud(ListSelectedRow selectedPacket,
            Map.Entry<String, List<String>> cloudMapping, String defaultCloudNum, String defaultAppNum,
            String defaultAppVersion,
            Map<String, Map<String, List<Object>>> params, StringBuilder msg) throws IOException {
        // The key has the form "cloudId'-'cloudNumber", as built in appListGroupByCloud. It is
        // split again when the entry row is created.
        String cloudInfo = cloudMapping.getKey();
        List<String> selectAppList = cloudMapping.getValue();
        String localPath = FileUtils.generateLocalPath();
        // Folder layout, for cloud "fi", app "gl", version "1.0" and trace id T:
        // localPath/fi-gl-dm/T/datamodel/1.0/main. Each app then gets its own subfolder under
        // main.
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        // The request trace id names the working folder, so everything made for this call sits
        // under one folder that the finally block removes.
        String traceIdHash = RequestContext.get().getTraceId();
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        String defaultAppPath =
                defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator
                        + "main";
        try {
            // If the base folder cannot be created, the whole cloud fails with an "install package
            // creation failed" error.
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败", e);
            throw new RiccBizException(ResManager
                    .loadKDString("安装包创建失败", "MetaDataPackServiceImpl_6", "sys-ricc-platform"), e);
        }

        // 存储应用打出来meta包名
        List<String> appZipNames = new ArrayList<>();
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        // 元数据包括信息
        StringBuilder selectMetaInfo = new StringBuilder();
        // Counts the files packed for this cloud. It adds the number of files found under
        // datamodel after each app, plus one for appInfo.xml, and is stored on the entry row.
        AtomicInteger count = new AtomicInteger();
        for (String selectAppId : selectAppList) {
            // Apps missing from the metadata cache are skipped silently. They get no section in
            // the summary and are not listed in appInfo.xml.
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }
            selectMetaInfo.append("\n------").append(selectAppMeta.getName().getLocaleValue())
                    .append("------\n");
            // App and cloud numbers are lower-cased before they are used in folder and zip names.
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            appNumberList.add(selectAppNum);
            String selectCloudId = selectAppMeta.getBizCloudID();
            // Looks up the cloud record built in appListGroupByCloud, which gives the cloud number
            // and name for this app.
            DynamicObject selectCloudObject = cloudIdMapping.get(selectCloudId);
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
            File selectAppFile = null;
            // 保存脚本
            JSONArray dbschemaMsg = new JSONArray();
            // 保存预插数据
            JSONArray preinsdataMsg = new JSONArray();
            // 保存builSql
            List<String> sqlNameList = new ArrayList<>();
            // Only the workbench branch sets this flag. It is passed to createAppXML together with
            // the collected SQL file names.
            boolean hasXmlFlag = false;
            selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
            if (!selectAppFile.exists()) {
                // 文件不存在，创建
                selectAppFile.mkdirs();
            }
            // Maps each type key of this app to its item list. An unknown key makes fromValue
            // throw, which aborts the whole export.
            Map<String, List<Object>> typeMapping = params.get(selectAppId);
            for (Map.Entry<String, List<Object>> typeToParametersMap : typeMapping.entrySet()) {
                List<Object> value = typeToParametersMap.getValue();
                PackTypes packType = PackTypes.fromValue(typeToParametersMap.getKey());
                // An empty or null item list is not an error. It only adds a "skipped" notice to
                // msg and moves on to the next type.
                if (value == null || value.isEmpty()) {
                    msg.append('【').append(packType.getValue()).append('】')
                            .append(ResManager
                                    .loadKDString("类型参数为空，不做打包处理。\n", "MetaDataPackServiceImpl_7",
                                            "sys-ricc-platform"));
                    continue;
                }
                // Each exported type gets a localized heading in the summary text stored on the
                // entry row. Each handler then adds one line per item.
                selectMetaInfo.append(packType.getDescription()).append('：').append('\n');
                // The handlers accept different item types: String ids for PAGE, SCRIPT, BILL_TYPE
                // and CODE_ROLE, Long ids for WK_BENCH, and JSONObjects for DB_SCHEME and
                // PREINS_DATA. Items of any other type are dropped by their filters. APP_INFO and
                // CLOUD_INFO use only the app and cloud ids.
                switch (packType) {
                    case PAGE:
                        exportPage(selectMetaInfo, selectAppPath, value);
                        break;
                    case SCRIPT:
                        exportScript(selectMetaInfo, selectAppPath, value);
                        break;
                    case WK_BENCH:
                        hasXmlFlag = exportWkBench(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case DB_SCHEME:
                        // Build-table and pre-insert entries go into separate arrays, and both are
                        // later written into the app XML by createAppXML.
                        setSqlValue(value, selectAppPath, selectAppId, dbschemaMsg, "dbschema", selectMetaInfo);
                        break;
                    case PREINS_DATA:
                        setSqlValue(value, selectAppPath, selectAppId, preinsdataMsg, "preinsdata", selectMetaInfo);
                        break;
                    case BILL_TYPE:
                        exportBillType(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case CODE_ROLE:
                        exportCodeRole(selectMetaInfo, selectAppPath, sqlNameList, value);
                        break;
                    case APP_INFO:
                        DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                        break;
                    case CLOUD_INFO:
                        DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                        selectMetaInfo.append(defaultCloudNum).append("      ")
                                .append(selectCloudObject.getString("name")).append('\n');
                        break;
                    default:
                        break;
                }
            }

            InputStream appMd5Input = null;

            // 应用打包
            try {
                // The datamodel XML is written under the zip root using the shared version. The
                // app XML goes into the app's own folder and lists the SQL files and scripts
                // collected above.
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion,
                        defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg,
                        sqlNameList,
                        hasXmlFlag);

                List<String> fileList = new ArrayList<>();
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists every file now under datamodel, so the count and filelist.txt cover what
                // this app's zip will contain.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                count.getAndAdd(appSourceList.size());
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    // The relative path is the text after the first "datamodel" in the absolute
                    // path. For example, ".../T/datamodel/1.0/main/gl/app.xml" becomes
                    // "/1.0/main/gl/app.xml".
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    // filelist.txt is left out of its own listing.
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                // Zips the working folder into dm/<cloud>-<app>-dm.zip. Its name is recorded so
                // the outer zip step can pick it up.
                zipDmFile(appPackageName, defaultZipPath);
                appZipNames.add(appPackageName);
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                appMd5Input = Files.newInputStream(zipPath);
                // Removes this app's exported sources after zipping, before the next app in the
                // same cloud is exported into the same tree.
                if (selectAppFile.exists()) {
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                logger.error("导出datamodel、app xml文件出错", e);
                throw new RiccBizException(ResManager
                        .loadKDString("导出datamodel、app xml文件出错", "MetaDataPackServiceImpl_8",
                                "sys-ricc-platform"), e);
            } finally {
                // A failed close is only logged and added to the devportal log. It does not change
                // the outcome.
                if (appMd5Input != null) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io",
                                exception.getMessage());
                    }
                }
            }
        }
        DynamicObject subDataPacket;
        // 打包上传文件并创建子传输包分录
        try {
            // appInfo.xml is written only when at least one app was packed, and it counts as one
            // more file.
            if (!appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }
            // Combines the per-app zips named in appZipNames into <defaultAppPackageName>.zip in
            // the working folder, which is the file that gets uploaded.
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            // 生成的压缩包名称
            String fileName = "ricc_metadata_export_" + System.currentTimeMillis() + ".zip";
            // The target is the configured save path with the packet number appended directly,
            // with no separator added here.
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            List<DynamicObject> list = CommonUtil
                    .uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath, downloadPath, uploadPath,
                            fileName);
            // An empty result from the upload counts as a failed upload, and no entry row is
            // built.
            if (list.isEmpty()) {
                throw new RiccBizException(ResManager
                        .loadKDString("上传文件失败", "MetaDataPackServiceImpl_19", "sys-ricc-platform"));
            }
            Map<String, Object> custParam = new HashMap<>(2);
            // Splits the grouping key back into cloud id and number for the entry row's custom
            // parameters. For example, "123'-'fi" gives cloudId "123" and cloudNumber "fi".
            String[] cloudInfoArr = cloudInfo.split(REGEX);
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            // The row refers to the uploaded file record by its id, and carries the file name, the
            // cloud parameters, the summary text and the file count.
            subDataPacket = SubDataPacketDispatch
                    .createEntryRow(DataPacketTypeEnum.CONFIG.getVal(), 1372332741948866560L, -1,
                            list.get(0).getLong("id"),
                            fileName, custParam, selectMetaInfo.toString(), count.get());

        } catch (Exception e) {
            logger.error("上传文件服务器失败", e);
            throw new RiccBizException(ResManager
                    .loadKDString("上传文件服务器失败", "MetaDataPackServiceImpl_20", "sys-ricc-platform"), e);
        } finally {
            // Always removes the trace-id working folder, then the enclosing "-dm" folder if
            // nothing else is left in it. Errors here are only logged, so cleanup problems never
            // hide the main result or exception.
            try {
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    // If listFiles returns null, requireNonNull throws. The outer catch logs that
                    // exception.
                    if (Objects.requireNonNull(appNumberPath.listFiles()).length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        if (!deleteFlag) {
                            logger.warn("delete file" + appNumberPath.getAbsolutePath() + "fail.");
                        }
                    }
                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io",
                        ioExp.getMessage());
            }
        }
        return subDataPacket;
    }

    // 构建生成元数据编码规则
    private void exportCodeRole(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList,
            List<Object> value) {
        // Only String ids are kept. With none left, no code rule service call is made.
        List<String> crIdList = value.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());
        if (!crIdList.isEmpty()) {
            List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
            if (!coderuleFileList.isEmpty()) {
                for (CoderuleFile coderuleFile : coderuleFileList) {
                    // Each exported rule adds "<fileName>.sql" to the app's SQL list, and
                    // exportSource writes a file of that name under preinsdata.
                    sqlNameList.add(coderuleFile.getFileName() + ".sql");
                    exportSource(coderuleFile, selectAppPath);
                    selectMetaInfo.append(coderuleFile.getFileName()).append('\n');
                }
            }
        }
    }

    // 构建生成单据类型
    private void exportBillType(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList,
            List<Object> value) {
        // Only String ids are kept. The service is called even when the list is empty, and an
        // empty result adds nothing.
        List<String> btIdList = value.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());
        List<BillTypeFile> billtypeExportFileList =
                BillTypeServiceHelper.exportBillTypeByIds(btIdList);
        if (!billtypeExportFileList.isEmpty()) {
            for (BillTypeFile billtypeFile : billtypeExportFileList) {
                // Each bill type file is listed as "<fileName>.sql" and written under preinsdata,
                // in the same way as code rules.
                sqlNameList.add(billtypeFile.getFileName() + ".sql");
                exportSource(billtypeFile, selectAppPath);
                selectMetaInfo.append(billtypeFile.getFileName()).append('\n');
            }
        }
    }

    // 构建生成首页工作台
    private boolean exportWkBench(StringBuilder selectMetaInfo, String selectAppPath, List<String> sqlNameList,
            List<Object> value) {
        // Workbench ids must be Long values. String ids are dropped here, unlike in the other
        // handlers.
        List<Long> wkList = value.stream()
                .filter(Long.class::isInstance)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        QFilter wkFilter = new QFilter("id", "in", wkList);
        DynamicObjectCollection portalSchemes = QueryServiceHelper
                .query("portal_scheme",
                        "id,number,name", wkFilter.toArray());
        // The queried schemes only feed the summary text. The export itself is done by
        // exportPageScheme for the whole id list.
        for (DynamicObject scheme : portalSchemes) {
            selectMetaInfo.append(scheme.get("number")).append("       ").append(scheme.get("name"))
                    .append('\n');
        }
        // The returned flag ends up in the app XML through createAppXML.
        boolean hasXmlFlag = AppPackageUtil.exportPageScheme(wkList, selectAppPath, sqlNameList);
        return hasXmlFlag;
    }

    // 导出脚本
    private void exportScript(StringBuilder selectMetaInfo, String selectAppPath, List<Object> value) {
        List<String> scriptIds = value.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());
        // Ids with no matching script record are neither exported nor listed.
        QFilter scriptFilter = new QFilter("id", "in", scriptIds);
        DynamicObjectCollection scriptData = QueryServiceHelper
                .query("ide_pluginscript",
                        "id, txt_scriptnumber, txt_scriptname", scriptFilter.toArray());

        for (DynamicObject script : scriptData) {
            // Each found script is exported into the app folder by its id, and its number and name
            // go into the summary.
            DevportalUtil.expScriptMeta(script.getString("id"), selectAppPath);
            selectMetaInfo.append(script.get("txt_scriptnumber")).append("     ")
                    .append(script.get("txt_scriptname")).append('\n');
        }
    }

    // 导出表单
    private void exportPage(StringBuilder selectMetaInfo, String selectAppPath, List<Object> value) {
        List<String> pageIds = value.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());
        // Only forms found in bos_formmeta are exported. Ids with no matching record are skipped
        // silently.
        QFilter pageFilter = new QFilter("id", "in", pageIds);
        DynamicObjectCollection pageData = QueryServiceHelper
                .query("bos_formmeta", "id, number, name", pageFilter.toArray());
        for (DynamicObject page : pageData) {
            DevportalUtil.expFormMetadata(page.getString("id"), selectAppPath, "EXPORT_PAGE");
            selectMetaInfo.append(page.get("number")).append("     ").append(page.get("name")).append('\n');
        }
    }

    /**
     * The array parameter receives either the build-table or the pre-insert array, depending on
     * the caller. type is the matching literal, "dbschema" or "preinsdata".
     */
    private void setSqlValue(List<Object> value, String selectAppPath, String selectAppId, JSONArray preinsdataMsg,
            String type, StringBuilder selectMetaInfo) {
        List<JSONObject> sqlData =
                value.stream().filter(JSONObject.class::isInstance)
                        .map(JSONObject.class::cast)
                        .collect(Collectors.toList());

        // Each entry needs "urlname" and "url". The caller's JSONObject is changed in place: it
        // gets "sqlappid" and is then added to the target array.
        for (JSONObject jsonObject : sqlData) {
            String urlName = jsonObject.getString("urlname");
            selectMetaInfo.append(urlName).append('\n');
            String url = jsonObject.getString("url");
            AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, type);
            jsonObject.put("sqlappid", selectAppId);
            preinsdataMsg.add(jsonObject);
        }
    }

    /**
     * Groups app ids under "cloudId'-'cloudNumber" keys. For example, apps A and B in cloud 1 "fi"
     * and app C in cloud 2 "hr" give "1'-'fi"→[A,B] and "2'-'hr"→[C].
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfo) {
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfo.length);
        List<String> cloudIdList = new ArrayList<>(10);
        for (DynamicObject oneApp : appInfo) {
            String cloudId = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("id");
            cloudIdList.add(cloudId);
            String cloudNumber = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("number");
            String key = cloudId + REGEX + cloudNumber;
            String appId = oneApp.getString("id");
            // Reuses the existing list for a key, so apps of the same cloud keep their load order
            // in one list.
            List<String> appIdList = new ArrayList<>();
            List<String> keyVal = cloudAppListMap.get(key);
            if (keyVal != null) {
                appIdList = keyVal;
            }
            appIdList.add(appId);
            cloudAppListMap.put(key, appIdList);
        }
        // 查询cloud编码
        DynamicObject[] loadCloudData =
                BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZCLOUD, "id,name,number",
                        new QFilter("id", "in", cloudIdList).toArray());
        // Replaces cloudIdMapping with the loaded clouds, keyed by each record's primary key
        // value.
        cloudIdMapping = Arrays.stream(loadCloudData)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        return cloudAppListMap;
    }

    /**
     * Replaces the file at packagePath with the given text in UTF-8. Any old file is deleted
     * first.
     */
    private void createLogInfo(String detailErrorInfo, String packagePath) {
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = FileUtils.createFile(packagePath);
        OutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean delete = packageFile.delete();
                if (!delete) {
                    logger.warn("delete file" + packageFile.getAbsolutePath() + "fail.");
                }
            }

            // If the file cannot be created, nothing is written and no error is raised. IO errors
            // are logged and added to the devportal log but not rethrown.
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error(e);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error(exception);
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }

    /**
     * Zips the whole working folder, when it exists, into dm/<appPackageName>.zip. The dm folder
     * is created first if it is missing.
     */
    private void zipDmFile(String appPackageName, String zipPath) {
        JSONArray files = new JSONArray();
        File file = FileUtils.createFile(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            // Zip write errors are rethrown as RiccBizException, so the app's packing fails.
            throw new RiccBizException(e);
        }
    }

    /**
     * Takes the name and lines from a code rule or bill type file. For any other object both stay
     * empty.
     */
    private void exportSource(Object objectFile, String appPath) {
        String fileName = "";
        List<String> dataList = Collections.<String>emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // FilenameUtils.getName keeps only the last path segment of "<name>.sql", so the file
        // always lands directly in the app's preinsdata folder.
        Path filePath = Paths.get(appPath, "preinsdata", FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        // 获取文件的上级目录
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // An existing file is never overwritten, so a second export with the same name keeps the
        // first content. Write errors are only logged.
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath.toString()));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Each constant pairs the type key used in the request parameters with a localized label used
     * as the summary heading.
     */
    public enum PackTypes {

        // 系统表单
        PAGE("page",
                new MultiLangEnumBridge("系统表单", "MetaDataPackServiceImpl_9",
                        "sys-ricc-platform")),
        // 业务脚本
        SCRIPT("script",
                new MultiLangEnumBridge("业务脚本", "MetaDataPackServiceImpl_10",
                        "sys-ricc-platform")),
        // 应用信息
        APP_INFO("appInfo",
                new MultiLangEnumBridge("应用信息", "MetaDataPackServiceImpl_11",
                        "sys-ricc-platform")),
        // 云配置信息
        CLOUD_INFO("cloudInfo",
                new MultiLangEnumBridge("云配置信息", "MetaDataPackServiceImpl_12",
                        "sys-ricc-platform")),
        // 单据类型
        BILL_TYPE("billType",
                new MultiLangEnumBridge("单据类型", "MetaDataPackServiceImpl_13",
                        "sys-ricc-platform")),
        // 编码规则定义
        CODE_ROLE("codeRole",
                new MultiLangEnumBridge("编码规则定义", "MetaDataPackServiceImpl_14",
                        "sys-ricc-platform")),
        // 首页工作台方案
        WK_BENCH("wkBench",
                new MultiLangEnumBridge("首页工作台方案", "MetaDataPackServiceImpl_15",
                        "sys-ricc-platform")),
        // 建表脚本
        DB_SCHEME("dbScheme",
                new MultiLangEnumBridge("建表脚本", "MetaDataPackServiceImpl_16",
                        "sys-ricc-platform")),
        // 预插数据
        PREINS_DATA("preinsData",
                new MultiLangEnumBridge("预插数据", "MetaDataPackServiceImpl_17",
                        "sys-ricc-platform"));

        private String value;
        private MultiLangEnumBridge description;

        PackTypes(String value, MultiLangEnumBridge description) {
            this.value = value;
            this.description = description;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description.loadKDString();
        }

        /**
         * Matches keys exactly and case-sensitively against each constant's value. A null or
         * unknown key throws RiccBizException that names the key.
         */
        public static PackTypes fromValue(String value) {
            for (PackTypes resource : values()) {
                if (resource.getValue().equals(value)) {
                    return resource;
                }
            }
            throw new RiccBizException(
                    String.format(ResManager
                                    .loadKDString("无法找到对应的元数据类型：%s",
                                            "MetaDataPackServiceImpl_18",
                                            "sys-ricc-platform"),
                            value));
        }
    }


}
