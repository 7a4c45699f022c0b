/*
 * Imports a transfer packet archive into ricc_datapacket and records the outcome in ricc_log.
 * Construction reads the zip, either from a temp-file cache entry named by the URL's configKey and
 * id query parameters or from a given stream. It keeps the three known JSON entries in memory and
 * parks every other entry in the temp-file cache; a failure there only marks the instance failed
 * and appends to msg. doUpload then validates, imports carried config tree and item data, checks
 * again, and either creates a new packet or adds new sub-packet entries to the existing one with
 * the same number. setDatasourceType must be called before doUpload, since both head-building
 * methods read that enum.
 */
package kd.sys.ricc.business.datapacket.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.zip.io.inputstream.ZipInputStream;
import kd.bos.zip.model.LocalFileHeader;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * description: 数据包上传
 *
 **/
public class DataPackageUploader {
    /*日志*/
    private static final Log logger = LogFactory.getLog(DataPackageUploader.class);
    /**
     * Query parameter name and temp-file info key that, together with "id", locates a cached file:
     * the downloaded packet, each parked sub-packet, and the removal URL built in getTempUrl.
     */
    private static final String CONFIG_KEY = "configKey";
    /*文件缓存路径*/
    private final String storagePath = SysParaUtil.getSavePath();
    /*上传结果*/
    private final HashMap<String, Object> uploadResult = new HashMap<>(2);
    /*信息*/
    private final StringBuilder msg = new StringBuilder();
    /*是否成功标识*/
    private boolean success = true;
    /*数据包下载路径*/
    private String url;

    /*数据包中.json文件解析内容*/
    private JSONObject dataPacketJson;

    /*基础配置项携带数据*/
    private String configItemJson;
    /*基础配置树携带数据*/
    private String configTreeJson;

    /*子包文件大小信息*/
    private Map<String, Integer> nameSizeMap;

    /*数据包文件名称*/
    private String packageName;
    /*数据包压缩流*/
    private ZipInputStream zipInputStream;
    /**存储数据包文件名称和存放到缓存的路径信息*/
    private final Map<String, Map<String,String>> nameTempFileInfoMap = new HashMap<>();
    /*开始时间*/
    private Date startTime;

    /**
     * Read through getVal() by createBillHead and updateBillHead, so it must be set before
     * doUpload reaches dealUpload, or saving the packet fails with a NullPointerException.
     */
    private PacketDataSourceTypeEnum packetDataSourceTypeEnum;

    /*传输包上传成功后会生成的id*/
    private long packetId;

    /**
     * Field keys on ricc_datapacket; a newly created packet always starts with the NOT_LOCKED
     * value.
     */
    private static final String LOCKED_STATUS = "lockedstatus";
    private static final String DATASOURCE = "datasource";

    /**
     * Stays 0 until dealUpload finds an existing packet or saves a new one, so a log for an upload
     * that failed earlier stores 0 as its packet.
     */
    public long getPacketId() {
        return this.packetId;
    }

    /**
     * 设置数据包数据来源(业务方上传、在线传输上传)
     * @param packetDataSourceTypeEnum
     */
    public void setDatasourceType(PacketDataSourceTypeEnum packetDataSourceTypeEnum) {
        this.packetDataSourceTypeEnum = packetDataSourceTypeEnum;
    }

    /**
     * Fetches and unpacks the packet named by the URL's query string; errors are kept in msg and
     * success rather than thrown, so callers must check isSuccess or getMsg after construction.
     */
    public DataPackageUploader(String url) {
        this.url = url;
        this.init();
    }

    /**
     * Reads the packet from a caller-supplied stream; url stays null, so getZipFileFromUrl returns
     * at once and error messages carry no url.
     */
    public DataPackageUploader(ZipInputStream zipInputStream) {
        this.zipInputStream = zipInputStream;
        this.init();
    }

    /**
     * Runs from both constructors; the start time taken here becomes optime and the base of
     * usetime in recordLog. A RiccBizException gets a localized prefix plus the URL when one is
     * set, any other exception a generic prefix plus its message.
     */
    private void init() {
        this.startTime = new Date();
        logger.info("开始解析包文件，url：" + this.url);
        try {
            // Order matters: getJsonFromFile needs the zipInputStream that this call sets when a
            // URL was given.
            getZipFileFromUrl();
            getJsonFromFile();
        }catch (RiccBizException e){
            logger.info("解析包文件时发生异常。", e);
            String errorMessage = ResManager.loadKDString("解析包文件时发生异常：", "DataPackageUploader_0", "sys-ricc-platform");
            if(StringUtils.isNotBlank(this.url)){
                msg.append(errorMessage).append(e.getMessage()).append("url:").append(this.url);
            }else {
                msg.append(errorMessage).append(e.getMessage());
            }
            setFailure();
        }catch (Exception e){
            logger.info("解析包文件时发生未知异常。", e);
            setFailure();
            msg.append(ResManager.loadKDString("解析包文件时发生未知异常，请检查服务端日志获取详情：", "DataPackageUploader_1", "sys-ricc-platform"))
                    .append(e.getMessage());
        }
    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Marks the upload failed and releases what has been produced so far: closes the zip stream,
     * deletes the files uploadSubPackage stored in the attachment file service, and removes the
     * parked temp files.
     */
    public void setFailure() {
        this.success = false;
        if(this.zipInputStream != null){
            try {
                this.zipInputStream.close();
            } catch (IOException e) {
                logger.error("上传关流失败setfail。", e);
            }
        }
        /*删除已上传文件*/
        if (!uploadResult.isEmpty()){
            boolean isupload = (boolean) uploadResult.get("isupload");
            if (isupload){
                FileService fs = FileServiceFactory.getAttachmentFileService();
                Map<String, String> nameUrlMap = (Map<String, String>) uploadResult.get("urls");
                nameUrlMap.values().forEach(fs::delete);
            }
        }
        removeSubPacketTempFiles();
    }

    public String getMsg(){
        return this.msg.toString();
    }

    /**
     * Single entry point after construction. If construction already failed it only writes the
     * failure log. Otherwise validation, carried-data import, a second check and the upload run in
     * that order; any exception becomes a failure with its text in msg, and the finally block
     * always logs and removes the parked sub-packets, on success too.
     */
    public void doUpload() {

        logger.info("开始执行上传，文件数：" + nameTempFileInfoMap.size());
        if (!isSuccess()) {
            recordLog();
            return;
        }

        try {
            validate();

            synCarryData();

            // Runs only after synCarryData has finished, so its check sees the state after the
            // carried tree and item imports.
            afterSynCarryValidate();

            // 上传
            dealUpload();
        }catch (RiccBizException e){
            logger.error("上传时出现异常。", e);
            msg.append(ResManager.loadKDString("上传时出现异常，", "DataPackageUploader_2", "sys-ricc-platform")).append(e.getMessage());
            this.setFailure();
        }catch (Exception e){
            logger.error("上传逻辑出现代码未检查异常。", e);
            msg.append(ResManager.loadKDString("上传逻辑出现异常，请检查服务端日志获取详情：", "DataPackageUploader_3", "sys-ricc-platform"))
                    .append(CommonUtil.getExceptionDetailInfo(e));
            this.setFailure();
        } finally {
            this.recordLog();
            /*无论正常还是异常在最后清除缓存中上传成功传输包的子包缓存*/
            this.removeSubPacketTempFiles();
        }
    }

    /**
     * Imports carried config data before the packet itself. Each top-level tree entry is imported
     * on its own, in file order thanks to OrderedField and the LinkedHashMap, and the first
     * failing entry aborts with a RiccBizException. Config items are imported twice: first with
     * every relyitementry removed from each item and its data object, then from a deep copy taken
     * before the removal that still holds relyitementry.
     */
    private void synCarryData() {
        // 基础配置左树
        if(StringUtils.isNotEmpty(configTreeJson)) {
            logger.info("基础配置左树携带数据: {}", configTreeJson);
            // Example: {"a":{...},"b":{...}} gives two imports, {"a":...} first and then
            // {"b":...}.
            LinkedHashMap<String, Map<String, Object>> configTreeMap = JSON.parseObject(configTreeJson, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {}, Feature.OrderedField);
            for (Map.Entry<String, Map<String, Object>> treeJsonEntry : configTreeMap.entrySet()) {
                JSONObject oneTree = new JSONObject();
                oneTree.put(treeJsonEntry.getKey(), treeJsonEntry.getValue());
                SdpOutputParams treeSynResult = executeImport(oneTree,  "ricc_configtree");
                // An empty error string from the import means success; any text counts as failure
                // and carries the developer detail into the log.
                boolean treeSuccess = treeSynResult.getError().length() <= 0;
                if (!treeSuccess) {
                    logger.error(treeSynResult.getError()+treeSynResult.getDevErrorStr());
                    String message = ResManager.loadKDString("携带左树数据同步异常: ", "DataPackageUploader_15", "sys-ricc-platform");
                    throw new RiccBizException(message + treeSynResult.getError());
                }
            }
        }
        //基础配置项
        if(StringUtils.isNotEmpty(configItemJson)){
            logger.info("基础配置项携带数据: {}", configItemJson);
            JSONObject configItemMap = (JSONObject) JSON.parse(configItemJson);
            // The copy must be taken before the loop below, because the removals mutate the nested
            // JSONObjects of configItemMap in place.
            JSONObject copyConfigItem = deepCopyJsonObject(configItemMap);
            for (Map.Entry<String, Object> stringObjectEntry : configItemMap.entrySet()) {
                if (stringObjectEntry.getValue() instanceof JSONObject) {
                    JSONObject value = (JSONObject) stringObjectEntry.getValue();
                    value.remove("relyitementry");
                    // Each object-valued item is expected to carry a data object holding its own
                    // relyitementry.
                    JSONObject dataMap = (JSONObject) value.get("data");
                    dataMap.remove("relyitementry");
                }
            }
            // First pass imports items with relyitementry stripped; the second pass, below,
            // re-imports the same items from the copy with it, and either pass failing stops the
            // upload.
            SdpOutputParams itemFirstSynResult = executeImport(configItemMap, "ricc_configitems");
            boolean itemFirstSuccess = itemFirstSynResult.getError().length() <= 0;
            String message = ResManager.loadKDString("携带配置数据同步异常:", "DataPackageUploader_16", "sys-ricc-platform");
            if (!itemFirstSuccess) {
                logger.error(itemFirstSynResult.getError()+itemFirstSynResult.getDevErrorStr());
                throw new RiccBizException(message + itemFirstSynResult.getError());
            }
            SdpOutputParams itemSecSynResult = executeImport(copyConfigItem, "ricc_configitems");
            boolean secSuccess = itemSecSynResult.getError().length() <= 0;
            if (!secSuccess) {
                logger.error(itemSecSynResult.getError()+itemSecSynResult.getDevErrorStr());
                throw new RiccBizException(message + itemSecSynResult.getError());
            }
        }
    }

    /**
     * Recursively copies nested JSONObjects so removals on the original do not reach the copy; any
     * other value, JSONArray included, is put by reference and stays shared between both objects.
     */
    private JSONObject deepCopyJsonObject(JSONObject originalObject) {
        JSONObject copiedObject = new JSONObject();

        // Iterate over each key in the original JSON object
        originalObject.keySet().forEach(key -> {
            Object value = originalObject.get(key);

            // Check if the value is another JSON object
            if (value instanceof JSONObject) {
                // If it is, recursively copy it
                copiedObject.put(key, deepCopyJsonObject((JSONObject) value));
            } else {
                // If it's not a JSON object, simply copy the value
                copiedObject.put(key, value);
            }
        });

        return copiedObject;
    }

    // 导入
    private SdpOutputParams executeImport(JSONObject json, String entityType) {
        // Fills a fresh SdpOutputParams through synOnBatchResumeMode over every top-level key of
        // json; errors are reported through that result rather than thrown, so callers test
        // getError().
        JsonDataPacketImpl impl = new JsonDataPacketImpl();
        SdpOutputParams outputParams = new SdpOutputParams();
        impl.synOnBatchResumeMode(outputParams,json,entityType, json.keySet(), "id", JsonDataPacketImpl.BatchSaveType.AUTO);
        return outputParams;
    }

    /**
     * description: 上传操作
     *
     **/
    private void dealUpload() throws IOException {
        //获取数据包名称
        String number = this.dataPacketJson.getString("number");
        // Packets are matched by number, the same value getJsonFromFile took as packageName.
        QFilter[] packetFilter = {new QFilter("number", "=", number)};
        //判断是否存在此数据包，判断number是否相同
        boolean isExist = QueryServiceHelper.exists("ricc_datapacket", packetFilter);
        // New packet: files are uploaded first, because saveAttachInfo inside
        // createDataPackageObject reads the URLs and sizes that the upload stores.
        if (!isExist) {
            //文件上传
            this.uploadSubPackage();
            //创建base对象
            this.createDataPackageObject();
        } else {
            //获取base bill
            DynamicObject curPkg = BusinessDataServiceHelper.loadSingleFromCache("ricc_datapacket", packetFilter);
            // Existing packet: its id is kept now, so recordLog links the log to it even if a
            // later save fails.
            this.packetId = (long) curPkg.getPkValue();
            //更新基础信息
            this.updateBillHead(curPkg);
            //以.json的状态为主
            String jsonStatus = this.dataPacketJson.getString("status");
            // A JSON status other than A overwrites the stored one; an A in the JSON leaves the
            // stored status as it is.
            if (!"A".equals(jsonStatus)) {
                curPkg.set("status", jsonStatus);
            }
            //创建子包信息
            this.addPackageEntry(curPkg);
        }
    }

    /**
     * description: 创建子包信息
     *
     **/
    private void addPackageEntry(DynamicObject pkg) throws IOException {
        // Merges into an existing packet: sub-packets whose filename already exists as an entry
        // are dropped from the JSON list and their temp files removed, then only the rest are
        // uploaded and added. Entry count and sync state change only when something new remains;
        // the packet is saved either way, so the head fields set in dealUpload persist.
        DynamicObjectCollection pkgEntrys = pkg.getDynamicObjectCollection("subdatapacket");
        JSONArray jsonEntrys = this.dataPacketJson.getJSONArray("subdatapacket");

        //去除已经存在的子包信息，防止重复上传
        for (DynamicObject pkgEntry : pkgEntrys) {
            String pkgEntryFileName = pkgEntry.getString("filename");
            for (int j = 0; j < jsonEntrys.size(); j++) {
                String jsonEntryFileName = jsonEntrys.getJSONObject(j).getString("filename");
                if (pkgEntryFileName.equals(jsonEntryFileName)) {
                    // Removing the name here keeps uploadSubPackage from uploading a file the
                    // packet already has.
                    Map<String,String> tempFileInfo = this.nameTempFileInfoMap.remove(jsonEntryFileName);
                    this.removeTempFile(tempFileInfo);
                    jsonEntrys.remove(j);
                }
            }
        }
        // An empty map means every file was already present, so no upload or attachment work
        // happens.
        if (!this.nameTempFileInfoMap.isEmpty()) {
            this.uploadSubPackage();
            Map<String, String> filenameAttId = this.saveAttachInfo(pkg.getPkValue().toString(), jsonEntrys);
            this.createBillEntry(pkgEntrys, jsonEntrys, filenameAttId);
            //更新子包数
            pkg.set("subpacketcount", pkgEntrys.size());
            //改变状态为待同步
            String pkgSyncState = pkg.getString("syncstate");
            // A packet whose syncstate is "0" keeps it; any other value becomes "3".
            if (!StringUtils.equals(pkgSyncState, "0")) {
                pkg.set("syncstate", "3");
            }
        }
        //保存base bill
        this.savePacket(pkg);
    }

    /**
     * description: 上传验证
     *
     **/
    private void validate() {
        // Checks parked sub-packets, carried tree and item JSON and the packet JSON together
        // before anything is imported; the validator's collected message becomes the exception
        // text.
        PackageUploadValidator uploadValidator = new PackageUploadValidator();
        if (!uploadValidator.validate(this.nameTempFileInfoMap, this.configTreeJson, this.configItemJson, this.dataPacketJson)) {
            throw new RiccBizException(uploadValidator.errorMessage.toString());
        }
    }

    private void afterSynCarryValidate() {
        PackageUploadValidator uploadValidator = new PackageUploadValidator();
        // Same validator type, but only the item-existence check on the packet JSON, made after
        // the carried data has been imported.
        if (!uploadValidator.jsonItemExistCheck(this.dataPacketJson)) {
            throw new RiccBizException(uploadValidator.errorMessage.toString());
        }
    }

    /**
     * description: 从下载地址获得Zipfile
     *
     **/
    private void getZipFileFromUrl() throws MalformedURLException {
        // No URL means the stream constructor was used and zipInputStream is already set.
        if(StringUtils.isEmpty(this.url)){
            return;
        }
        RiccBizException bizException = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        URL urlObj = new URL(url);
        // The query string holds configKey and id of the cache entry; for example
        // "?configKey=k&id=7" gives {configKey=k, id=7}.
        String[] queryParams = urlObj.getQuery().split("&");
        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams) {
            String [] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        try {
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get(DataPackageUploader.CONFIG_KEY), downloadFileParams.get("id"));
            InputStream in = content.getInputStream();
            String packetSecret = SysParaUtil.getPacketSecret();

            // With a packet secret configured the archive is opened as encrypted with it; entry
            // names are decoded as GBK in both cases.
            if (StringUtils.isNotBlank(packetSecret)) {
                this.zipInputStream = new ZipInputStream(in, packetSecret.toCharArray(), Charset.forName("GBK"));
            } else {
                this.zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));
            }
        } catch (Exception e) {
            // Any failure here, including a missing cache entry, is wrapped with the URL and
            // thrown after the catch.
            logger.error("传输包从临时文件上传出现异常", e);
            String msgTpl = ResManager.loadKDString("传输包从redis缓存 %s中下载失败，无法导入！", "DataPackageUploader_6", "sys-ricc-platform");
            bizException = new RiccBizException(String.format(msgTpl, this.url), e);
        }
        if(bizException != null){
            throw bizException;
        }
    }

    /**
     * description: 上传子包文件到文件服务
     *
     **/
    private void uploadSubPackage() throws IOException {
        // Stores every parked sub-packet in the attachment file service under storagePath,
        // packageName and fileName, recording each file's URL and size; uploadResult and
        // nameSizeMap are written only after the whole loop has succeeded.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // packageName comes from the JSON's number, so it must stay a relative path inside
        // storagePath: "../x" is rejected, while "a/../b" normalizes to "b" and passes.
        if (!isRelativeWithinBase(this.packageName)) {
            String errTpl = ResManager.loadKDString("传输包编码“%1$s”不是有效的存储路径，无法上传", "DataPackageUploader_18", "sys-ricc-platform");
            throw new RiccBizException(String.format(errTpl, this.packageName));
        }
        // storagePath is concatenated without adding a separator, so it is expected to end with
        // one.
        String uploadPath = this.storagePath + this.packageName + File.separator;
        //单个结果
        boolean upload = true;
        // 存放文件大小的Map
        Map<String, Integer> uploadNameSizeMap = new HashMap<>(this.nameTempFileInfoMap.size());
        //记录文件上传的地址集合
        Map<String, String> nameUrlMap = new HashMap<>(this.nameTempFileInfoMap.size());
        for (Map.Entry<String, Map<String, String>> entry : this.nameTempFileInfoMap.entrySet()) {
            String fileName = entry.getKey();
            // Zip entry names get the same relative-path check before being joined into the
            // storage path.
            if (!isRelativeWithinBase(fileName)) {
                String errTpl = ResManager.loadKDString("子包文件名“%1$s”不是有效的存储路径，无法上传", "DataPackageUploader_19", "sys-ricc-platform");
                throw new RiccBizException(String.format(errTpl, fileName));
            }
            String fileFullPath = uploadPath + fileName;
            Map<String, String> tempFileInfo = entry.getValue();
            // Reads back the bytes getJsonFromFile parked, located by their configKey and id.
            TempFileCacheDownloadable.Content content = downLoad.get(tempFileInfo.get(CONFIG_KEY), tempFileInfo.get("id"));
            try (InputStream inputStream = content.getInputStream()){
                // The stored size is inputStream.available() at this point; saveAttachInfo later
                // passes it as the attachment size.
                uploadNameSizeMap.put(fileName, inputStream.available());
                FileItem fileItem = new FileItem(fileName, fileFullPath, inputStream);
                String realUrl = DataPackageUploadUtil.uploadToFileService(fs, fileItem);
                nameUrlMap.put(fileName, realUrl);
            }
        }
        this.uploadResult.put("isupload", upload);
        this.uploadResult.put("urls", nameUrlMap);
        this.nameSizeMap = uploadNameSizeMap;
    }

    /**
     * description: 创建传包对象
     *
     **/
    private void createDataPackageObject() {
        //创建传包实体
        DynamicObject newPkg = ORM.create().newDynamicObject("ricc_datapacket");
        //建立单据头模型
        this.createBillHead(this.dataPacketJson, newPkg);
        //获取分录模型
        DynamicObjectCollection dCollection = newPkg.getDynamicObjectCollection("subdatapacket");
        // The head is built first because saveAttachInfo needs the packet's primary key, which
        // createBillHead sets from the JSON id or a generated one.
        JSONArray jsonEntrys = this.dataPacketJson.getJSONArray("subdatapacket");
        //保存附件
        Map<String, String> filenameAttId = this.saveAttachInfo(newPkg.getPkValue().toString(), jsonEntrys);
        this.createBillEntry(dCollection, jsonEntrys, filenameAttId);
        //更新子包数
        newPkg.set("subpacketcount", dCollection.size());
        //保存子包
        this.packetId = (long) this.savePacket(newPkg);
    }

    /**
     * description: 保存对象
     *
     **/
    private Object savePacket(DynamicObject pkg) {
        // Saves through the save operation with importtag_of_datasource set; on failure the
        // operation message and every error or validation message are joined into one
        // RiccBizException, otherwise the first saved primary key is returned.
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtag_of_datasource", "true");
        OperationResult result = SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[]{pkg}, option);
        if (!result.isSuccess()) {
            StringBuilder opErr = new StringBuilder();
            opErr.append(result.getMessage());
            result.getAllErrorOrValidateInfo().forEach(validateInfo -> opErr.append(validateInfo.getMessage()));
            String msgTpl = ResManager.loadKDString("保存上传传输包时失败：%s", "DataPackageUploader_7", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, opErr));
        }
        return result.getSuccessPkIds().get(0);
    }

    /**
     * description: 保存子包信息
     *
     **/
    private void createBillEntry(DynamicObjectCollection dCollection, JSONArray jsonEntrys, Map<String, String> filenameAttId) {
        // Builds one entry per JSON sub-packet, each with entrysyncstate "0", NORMAL status and
        // the current time as update time, then appends all of them at once. seq must be an
        // integer string and every filename must have an attachment id in filenameAttId, or
        // parsing throws.
        List<DynamicObject> entryList = new ArrayList<>();
        for (Object jsonEntry : jsonEntrys) {
            JSONObject value = (JSONObject) jsonEntry;
            int index = Integer.parseInt(value.getString("seq"));
            DynamicObject entry = new DynamicObject(dCollection.getDynamicObjectType());
            entry.set("seq", index);
            entry.set("entrycreatetime", value.getDate("entrycreatetime"));
            entry.set("entryupdatetime", System.currentTimeMillis());
            entry.set("subpackettype", value.getString("subpackettype"));
            entry.set("bizobject_id", value.getString("bizobject"));
            entry.set("entrysyncstate", "0");
            entry.set("entrystatus", PacketEntryStatusEnum.NORMAL.getVal());
            entry.set("custparam", value.getString("custparam"));
            entry.set("custparam_tag", value.getString("custparam_tag"));
            entry.set("packetdata", value.getString("packetdata"));
            entry.set("packetdata_tag", value.getString("packetdata_tag"));
            entry.set("relylevel", value.getIntValue("relylevel"));
            entry.set("packetnum", value.get("packetnum"));
            //创建附件字段
            String filename = value.getString("filename");
            MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(entry.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), Long.parseLong(filenameAttId.get(filename)));
            entry.set("filename", filename);
            entry.set("subdatapacketfile", fileList);
            entryList.add(entry);
        }
        dCollection.addAll(entryList);
    }

    /**
     * description: 建立单据头
     *
     **/
    private void createBillHead(JSONObject fileJson, DynamicObject newPkg) {
        // Builds a new packet head from the JSON with creator, create time, zero downloads,
        // enabled flag, sync state "0", unlocked status and ResumeOnError mode.
        newPkg.set("name", fileJson.getJSONObject("name"));
        //id不是Long型时重新生成
        Object id = fileJson.get("id");
        // fastjson parses small integers as Integer, so an id of 12345 is replaced by a generated
        // id while 9000000000, parsed as Long, is kept; a string id is also replaced.
        if (!(id instanceof Long)) {
            id = DB.genLongId("ricc_datapacket");
        }
        newPkg.set("id", id);
        newPkg.set("status", fileJson.getString("status"));
        newPkg.set("creator", RequestContext.get().getCurrUserId());
        newPkg.set("createtime", System.currentTimeMillis());
        //下载次数
        newPkg.set("dltrcount", 0);
        newPkg.set("enable", "1");
        //获取源中心
        newPkg.set("srcdatacenter", fileJson.getString("srcdatacenter"));
        newPkg.set("number", fileJson.getString("number"));
        newPkg.set("syncstate", "0");
        newPkg.set("packettype", fileJson.getString("packettype"));
        //版本id
        newPkg.set("packetversion_id", queryVersionIdByNumber(fileJson.getString("packetversion_number")));
        newPkg.set("remarks", fileJson.getString("remarks"));
        newPkg.set(LOCKED_STATUS, PacketLockEnum.NOT_LOCKED.getVal());

        newPkg.set(DATASOURCE, this.packetDataSourceTypeEnum.getVal());
        //目标中心：所有启用且已审核的目标账户
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
        DynamicObjectCollection dests = QueryServiceHelper.query("ricc_destaccount", "id, number", filter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyo : dests) {
            sb.append(dyo.get("number")).append(" | ");
        }
        if (sb.length() > 3) {
            newPkg.set("destdatacenter", sb.substring(0, sb.length() - 3));
        }
        newPkg.set("synmode", "ResumeOnError");
    }

    /**
     * description: 更新单据字段
     *
     **/
    private void updateBillHead(DynamicObject pkg) {
        // Only name, version, type, remarks and data source are refreshed; number stays, and
        // status and sync state are handled by the callers.
        pkg.set("name", this.dataPacketJson.getJSONObject("name"));
        pkg.set("packetversion_id", queryVersionIdByNumber(this.dataPacketJson.getString("packetversion_number")));
        pkg.set("packettype", this.dataPacketJson.getString("packettype"));
        pkg.set("remarks", this.dataPacketJson.getString("remarks"));
        pkg.set(DATASOURCE, this.packetDataSourceTypeEnum.getVal());
    }

    /**
     * description: 保存附件信息，并与分录形成映射关系
     *
     **/
    private Map<String, String> saveAttachInfo(Object pkgId, JSONArray jsonEntrys) {
        // Builds one attachment record per JSON sub-packet from the URL and size gathered by
        // uploadSubPackage, saves them in one call and returns the filename-to-attachment-id map
        // that createBillEntry needs.
        List<Map<String, Object>> attachments = new ArrayList<>();
        //获取上传文件的url
        Map<String, String> nameUrlMap = (Map<String, String>) this.uploadResult.get("urls");
        for (Object jsonEntry : jsonEntrys) {
            JSONObject value = (JSONObject) jsonEntry;
            String fileName = value.getString("filename");
            //通过子包名获取url
            String realUrl = nameUrlMap.get(fileName);
            //压缩包内容与.json不一致时，按文件名可能获取不到url
            if (StringUtils.isEmpty(realUrl)) {
                String errTpl = ResManager.loadKDString("通过文件名“%1$s”获取上传文件地址失败，可能是传输包内容已被篡改，请重新到配置环境下载传输包上传", "DataPackageUploader_14", "sys-ricc-platform");
                String error = String.format(errTpl, fileName);
                throw new RiccBizException(error);
            }
            // Type is the text after the last dot: "a.b.zip" gives "zip", and a name without a dot
            // yields the whole name because lastIndexOf returns -1.
            String type = fileName.substring(fileName.lastIndexOf('.') + 1);
            Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket", pkgId, "subdatapacketfile", realUrl, fileName, this.nameSizeMap.get(fileName), type);
            attachments.add(uploadFileMap);
        }
        List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
        //文件名和id对应
        return DataPackageUploadUtil.attListToNameIdMap(attList);
    }

    /**
     * description: 解析获取zipFile内文件
     *
     **/
    private void getJsonFromFile() {
        // Reached with a null stream when the URL download was skipped or the stream constructor
        // got null.
        if(this.zipInputStream == null){
            throw new RiccBizException(ResManager.loadKDString("在线传输服务端接收到的压缩文件为空，请重新上传试试", "DataPackageUploader_8", "sys-ricc-platform"));
        }
        String jsonStr = "";
        //循环zipFile中所有不是.json文件
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            LocalFileHeader entry;
            // Each entry is read fully into memory; the three known JSON names are kept as
            // strings, and every other entry is parked in the temp-file cache under its zip name,
            // a later duplicate name replacing the earlier map entry.
            while ((entry = this.zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getFileName();
                byte[] fileBytes = FileUtils.inputStreamToByte(this.zipInputStream);
                if ("ricc_datapacket.json".equals(entryName)) {
                    jsonStr = new String(fileBytes, StandardCharsets.UTF_8);
                    continue;
                }
                if (StringUtils.equals("ricc_configitems.json", entryName)) {
                    this.configItemJson =  new String(fileBytes, StandardCharsets.UTF_8);
                    continue;
                }
                if (StringUtils.equals("ricc_configtree.json", entryName)) {
                    this.configTreeJson =  new String(fileBytes, StandardCharsets.UTF_8);
                    continue;
                }
                Map<String, String> tempFileInfo = tempFileCache.save(entryName, fileBytes, 18000);
                this.nameTempFileInfoMap.put(entryName, tempFileInfo);
            }
            // ricc_datapacket.json is mandatory; the carried tree and item files are optional and
            // stay null when absent.
            if (StringUtils.isEmpty(jsonStr)) {
                throw new RiccBizException(ResManager.loadKDString("包文件中获取不到子包配置信息，请检查处理后上传", "DataPackageUploader_9", "sys-ricc-platform"));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            String errorTips = String.format(ResManager.loadKDString("解压处理异常 %s", "DataPackageUploader_10", "sys-ricc-platform"), e.getMessage());
            // Wrong-password failures from the zip library are recognized by their message text
            // and replaced with a hint that both environments' packet secrets must match.
            if(message.contains("Wrong Password") || message.contains("empty or null password")){
                errorTips = ResManager.loadKDString("解压处理异常，传输包加密密钥不正确，请确保配置环境和目标环境的传输包加密密钥一致", "DataPackageUploader_17", "sys-ricc-platform");
            }
            throw new RiccBizException(errorTips, e);
        }
        JSONObject fileJsonObj;
        try {
            // Parsed only after the whole archive was read; a parse error is reported with the raw
            // JSON text.
            fileJsonObj = (JSONObject) JSON.parse(jsonStr);
        } catch (JSONException e) {
            String msgTpl = ResManager.loadKDString("Json格式化异常：%1$s%n 错误原因:", "DataPackageUploader_11", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, jsonStr), e);
        }
        this.dataPacketJson = fileJsonObj;
        // 获取数据包编码作为包名
        if (fileJsonObj.containsKey("number")) {
            // packageName becomes the folder under storagePath in uploadSubPackage.
            this.packageName = fileJsonObj.getString("number");
        } else {
            throw new RiccBizException(ResManager.loadKDString("传输包配置文件中未获取到编码number，无法上传", "DataPackageUploader_12", "sys-ricc-platform"));
        }
    }

    /**
     * description: 通过版本号查询版本id
     *
     **/
    private long queryVersionIdByNumber(String number) {
        // Returns 0 when the number is empty or no ricc_version row matches, so an unknown version
        // leaves packetversion_id at 0.
        long versionId = 0L;
        if (StringUtils.isNotEmpty(number)) {
            QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject versionObject = QueryServiceHelper.queryOne("ricc_version", "id", qFilter.toArray());
            if (versionObject != null) {
                versionId = versionObject.getLong("id");
            }
        }
        return versionId;
    }

    /**
     * description: 记录日志
     *
     **/
    private void recordLog() {
        // Writes one ricc_log row per call with packet id, user, start and end time, duration and
        // outcome; a success counts one success, a failure one failure with msg as its message.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        //获取id
        log.set("id", DB.genLongId("ricc_log"));
        //生成流水号
        String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", log, null);
        log.set("billno", logNumber);
        //包
        log.set("packet", this.packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", this.startTime);
        long opEndTime = System.currentTimeMillis();
        log.set("opendtime",  opEndTime);
        String timeCost = TimeCostUtil.getUsedTime(this.startTime.getTime(), opEndTime);
        log.set("usetime", timeCost);
        //发送类型
        log.set("optype", "6");
        //日志信息处理
        String message;
        if (this.isSuccess()) {
            message = ResManager.loadKDString("上传成功。", "DataPackageUploader_13", "sys-ricc-platform");
            //同步日志记录，成功失败总数为1
            log.set("state", "1");
            log.set("successcount", 1);
            log.set("failedcount", 0);
        } else {
            message = this.msg.toString();
            log.set("state", "2");
            log.set("successcount", 0);
            log.set("failedcount", 1);
        }
        // The message field keeps at most 255 characters: longer text is cut to 200 characters
        // plus "...", so a 300-character message stores 203; the full text goes to message_tag.
        log.set("message", message.length() > 255 ? message.substring(0, 200) + "..." : message);
        log.set("message_tag", message);
        log.set("traceid", RequestContext.get().getTraceId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Removes every parked sub-packet from the temp-file cache; map entries are kept, so a later
     * call repeats the same removals.
     */
    private void removeSubPacketTempFiles(){
        if(this.nameTempFileInfoMap.isEmpty()){
            return;
        }
        for (Map.Entry<String, Map<String, String>> nameTempFileInfo : this.nameTempFileInfoMap.entrySet()){
            Map<String, String> tempFileInfo = nameTempFileInfo.getValue();
            this.removeTempFile(tempFileInfo);
        }
    }

    /**
     * The cache entry is addressed by the download URL that getTempUrl rebuilds from configKey and
     * id.
     */
    private void removeTempFile(Map<String, String> tempFileInfo) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = getTempUrl(tempFileInfo);
        tempFileCache.remove(tempUrl);
    }

    /**
     * Backslashes become slashes first, so "..\\x" is caught like "../x"; a null name is accepted.
     */
    private static boolean isRelativeWithinBase(String name) {
        if (name == null) {
            return true;
        }
        Path path = Paths.get(name.replace('\\', '/')).normalize();
        return !path.isAbsolute() && !path.startsWith("..");
    }

    /**
     * Rebuilds the download URL form "tempfile/download.do?configKey=...&id=..." that
     * removeTempFile passes to the cache.
     */
    private static String getTempUrl(Map<String, String> tempFileInfo) {
        return String.format("tempfile/download.do?configKey=%s&id=%s", tempFileInfo.get(CONFIG_KEY), tempFileInfo.get("id"));
    }
}
