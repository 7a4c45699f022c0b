/*
 * Exports the metadata of selected business applications as packaged ZIP files and records each
 * package as a sub data packet of a console data packet. exportMetadataByCloud loads the apps,
 * groups them by business cloud and calls exportMetadata once per group. For each app,
 * exportMetadata writes the cloud, app and page metadata, the XML descriptors and a filelist.txt
 * into a local folder tree, and zips them with zipDmFile. It then zips the whole tree, uploads it
 * and builds the sub packet row. Steps share state through the view's page cache (zip path, error
 * text, app order) and through the selectedMetaInfo builder and the progress counters, which each
 * call rewrites.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipOutputStream;

import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * 说明提示：
 * 导出业务云及业务应用的元数据，创建本地目录，打包ZIP，上传数据包。
 */
public class MetaDataExportHelper {
    private static final Log logger = LogFactory.getLog(MetaDataExportHelper.class);
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BIZCLOUD = "bizcloud";
    /**
     * Joins cloud id and cloud number in the grouping key. The separator is three characters,
     * quote hyphen quote, so id 100 and number abc give 100'-'abc. The split at the end of
     * exportMetadata uses the same text as a regex; it matches literally and gives back both
     * parts.
     */
    private static final String KEY_SPLIT = "'-'";
    private static final String DETAILERRORINFO = "detailerrorinfo";
    private static final String DATAMODEL = "datamodel";
    private static final String ZIP_PATH = "zippath";
    private static final String SELECT_APP_PATH = "selectapppath";
    private static final String PREINSDATA = "preinsdata";
    /**
     * 记录选中的业务应用元数据信息
     */
    private final StringBuilder selectedMetaInfo = new StringBuilder();
    /**
     * 控制台基础页面对象
     */
    private IFormView view;
    /**
     * 控制台导出进度实体
     */
    private AddPacketProgress addPacketProgress;
    /**
     * Number of apps exported so far across all cloud groups. It is reset once per
     * exportMetadataByCloud call and raised only after an app finishes every step, so skipped apps
     * never advance it.
     */
    private int complete = 0;
    /**
     * Denominator of the progress bar, taken from the requested id list rather than from the rows
     * actually loaded.
     */
    private int total = 0;


    private List<String> crIdList = new ArrayList<>();

    /**
     * The view supplies the page cache that carries paths, error text and app order between steps;
     * addPacketProgress receives the progress updates.
     */
    public MetaDataExportHelper(IFormView view, AddPacketProgress addPacketProgress) {
        this.view = view;
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * func:导出元数据，生成数据包
     *
     * @param selectedPacket 控制台单据选中的数据包
     * @param selectAppList  控制台选中的业务应用id
     * @param bizIdToIdMap   控制台选中了基础页面的业务应用id对象
     * @return 成功时返回success
     */
    public String exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList, Map<String, List<String>> bizIdToIdMap) {
        // load应用
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        // Ids that no longer exist are simply absent from the result, and only a fully empty
        // result is rejected.
        DynamicObject[] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,isv,name,version,bizcloud.id as cloudid,bizcloud", new QFilter[]{idFilter});
        if (appInfos.length <= 0) {
            throw new RiccBizException(ResManager.loadKDString("选择的应用信息异常，可能已被删除", "MetaDataExportHelper_0", "sys-ricc-platform", new Object[0]));
        }
        // 进度条 (应用导出的进度)
        this.total = selectAppList.size();
        // Starts the progress bar at 0 of total before any group is exported.
        ScheduleUtil.addPacketFeedbackProgress(this.addPacketProgress, this.total, 0);

        // 定义一些变量
        String defaultCloudNum = ((DynamicObject) appInfos[0].get(BIZCLOUD)).getString("number");
        // The first loaded app supplies the cloud and app numbers that name the package root for
        // every group, so each group's root folder and final zip share one name even when the
        // groups belong to different clouds.
        String defaultAppNum = appInfos[0].getString("number");
        // Fixed version segment used in the datamodel folder path and passed to the data model
        // XML.
        String defaultAppVersion = "1.5";
        List<String> appNums = new ArrayList<>(16);
        // 将应用列表，按照业务云分组
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos, appNums);
        // 查询元数据导出引导配置
        DynamicObject guide = ConfigItemHelper.queryGuideByNumber("ricc_metadata_export", "id,name,number");

        // 按照业务云分组导出元数据
        Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
        List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());

        try {
            this.complete = 0;
            for (Map.Entry<String, List<String>> entry : entrySet) {
                // Each entry exports one cloud group: the key carries the cloud id and number, and
                // the value holds that cloud's app ids.
                DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum, defaultAppNum, defaultAppVersion, guide, entry.getValue(), bizIdToIdMap);
                // A null result means some step of that group failed. Throwing here skips the
                // remaining groups, and the catch below rewraps the exception with its message
                // appended.
                if (subdataPacket == null) {
                    throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试！", "MetaDataExportHelper_1", "sys-ricc-platform", new Object[0]));
                }
                subdataPackets.add(subdataPacket);
            }
            // 保存子数据包
            SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
            return "success";
        } catch (RiccBizException e) {
            logger.error("导出元数据发生异常", e);
            // Only RiccBizException is caught here; other runtime exceptions pass through
            // unwrapped.
            throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据异常，请重试！%s", "MetaDataExportHelper_2", "sys-ricc-platform", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 将业务应用列表按业务云分类
     *
     * @param appInfos 业务应用信息
     * @param appNums  收集业务应用编码
     * @return key为 业务云ID'-'业务云编码，value为该业务云下的应用ID集合
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfos, List<String> appNums) {
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.length);

        for (DynamicObject oneApp : appInfos) {
            // Each app is expected to carry a loaded bizcloud reference, whose id and number form
            // the group key.
            String cloudId = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("id");
            String cloudNumber = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("number");
            String key = cloudId + KEY_SPLIT + cloudNumber;
            String appId = oneApp.getString("id");
            // Collects every app number into the caller's list as a side effect.
            appNums.add(oneApp.getString("number"));

            List<String> appIdList = new ArrayList<>();
            // Reuses the list of a key already seen, otherwise starts a new one. For example, apps
            // A and B in cloud 1/c1 and app C in cloud 2/c2 give {1'-'c1: [A, B], 2'-'c2: [C]};
            // HashMap gives the groups no fixed order.
            List<String> keyVal = cloudAppListMap.get(key);
            if (keyVal != null) {
                appIdList = keyVal;
            }
            appIdList.add(appId);
            cloudAppListMap.put(key, appIdList);
        }
        return cloudAppListMap;
    }

    /**
     * func: 导出一个业务云的元数据(包括当前业务云的元数据以及下面业务应用的元数据)
     *
     * @param selectedPacket   控制台选中的数据包
     * @param cloudInfo        业务云信息
     * @param defaultCloudNum  默认业务云number
     * @param defaultAppNum    默认业务应用number
     * @param defaultAppVersion 默认应用版本
     * @param guide            元数据导出引导配置
     * @param selectAppList    选中的业务应用id列表
     * @param bizIdToIdMap     业务应用id-业务应用基础页面id  映射
     * @return 生成的子数据包，失败时返回null
     */
    private DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum, String defaultAppNum, String defaultAppVersion, DynamicObject guide, List<String> selectAppList,
                                         Map<String, List<String>> bizIdToIdMap) {
        // An empty group yields null, which the caller turns into an error.
        if (selectAppList == null || selectAppList.isEmpty()) {
            return null;
        }
        // 1、创建本地目录
        String localPath = FileUtils.generateLocalPath();
        // 2、创建安装包并返回安装包的根路径
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        String traceIdHash = RequestContext.get().getTraceId();
        // Layout is localPath/<cloud>-<app>-dm/<trace id>/datamodel/1.5/main/<app number>. For
        // example, cloud c1 and app a1 give a root folder c1-a1-dm, and the request's trace id
        // names the folder that becomes the zip root.
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        // zipDmFile reads this cache entry, so it must be set before any app is zipped.
        view.getPageCache().put(ZIP_PATH, defaultZipPath);

        String defaultAppPath = defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main";
        try {
            // A failure creating the main folder ends the group with null before any app is
            // touched.
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败", e);
            return null;
        }

        // 业务应用的dm文件zip包list
        List<String> appZipNames = new ArrayList<>();

        // 暂存错误信息
        String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
        // Starts from error text already in the page cache and appends this group's errors. The
        // result is written to errorInfo.txt below, not back to the cache.
        StringBuilder detailErrorInfo = new StringBuilder();
        detailErrorInfo.append(detailErrorInfoStr == null ? "" : detailErrorInfoStr);

        // 定义记录应用信息
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        // The shared builder is cleared per group, so each sub packet's description lists only its
        // own apps.
        selectedMetaInfo.delete(0, selectedMetaInfo.length());
        // Counts the packed files: the files found under datamodel after each app, summed over all
        // apps, plus one for appInfo.xml.
        AtomicInteger count = new AtomicInteger();


        // 循环导出多个业务应用
        for (String selectAppId : selectAppList) {
            // Apps whose metadata cannot be loaded are skipped with no error entry and no progress
            // step.
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }
            // 业务应用sql元素content
            JSONArray dbschemaMsg = new JSONArray();
            // preins content
            JSONArray preinsdataMsg = new JSONArray();

            String appName = selectAppMeta.getName().getLocaleValue();
            String appNum = selectAppMeta.getNumber();
            // 记录应用标题
            selectedMetaInfo.append("\n------");
            // Adds a heading such as ------【Sales-sal】 followed by the localized metadata label
            // and ------.
            selectedMetaInfo.append(getfirstNodeText(appName, appNum, ""));
            selectedMetaInfo.append("------");

            // The lower-cased number names the app's folder, its dm package and its entry in
            // appInfo.xml.
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            appNumberList.add(selectAppNum);
            // 当前业务应用所属业务云
            String selectCloudId = selectAppMeta.getBizCloudID();
            DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "number");
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            // 当前业务应用的元数据存储路径
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            // Kept in the cache only while this app's XML is built; it is removed right after
            // createAppXML.
            view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
            // The dm package is named after the app's own cloud, unlike the root package; for
            // example, app a3 in cloud c2 gives c2-a3-dm.
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";


            InputStream appMd5Input = null;
            try {
                File selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
                if (!selectAppFile.exists()) {
                    // mkdirs also creates the intermediate datamodel, version and main folders.
                    selectAppFile.mkdirs();
                }
                // 3、导出当前业务应用所属业务云的元数据
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // A cloud missing from the cache adds an error line and skips the app. The finally
                // block still runs, but the progress step at the end of the loop is skipped.
                if (Objects.isNull(cloudObject)) {
                    detailErrorInfo.append(String.format(ResManager.loadKDString("%1$s所在的业务云【%2$s】不存在。", "MetaDataExportHelper_3", "sys-ricc-platform", new Object[0]), appName, selectCloudId));
                    continue;
                }
                // Cloud metadata is exported into each app's own folder, so apps of the same cloud
                // each carry a copy.
                DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                selectedMetaInfo.append('\n').append(ResManager.loadKDString("业务云：", "MetaDataExportHelper_4", "sys-ricc-platform", new Object[0])).append('\n');
                selectedMetaInfo.append(cloudObject.getString("name"));
                selectedMetaInfo.append('-');
                selectedMetaInfo.append(selectCloudId);

                // 4、导出当前业务应用的元数据
                DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                selectedMetaInfo.append("\n\n").append(ResManager.loadKDString("应用信息(包括菜单、功能分组)：", "MetaDataExportHelper_5", "sys-ricc-platform", new Object[0])).append('\n');
                selectedMetaInfo.append(appName);
                selectedMetaInfo.append('\n');


                // 5、导出业务应用的基础页面元数据
                selectedMetaInfo.append('\n').append(ResManager.loadKDString("页面：", "MetaDataExportHelper_6", "sys-ricc-platform", new Object[0])).append('\n');
                // bizIdToIdMap must hold an entry for every app id. A missing entry throws inside
                // this try, and the catch then returns null for the whole group.
                if (!bizIdToIdMap.get(selectAppId).isEmpty()) {
                    for (String pageId : bizIdToIdMap.get(selectAppId)) {
                        // Page ids with no bos_formmeta record are skipped without a message.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pageId, "bos_formmeta");
                            DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");

                            selectedMetaInfo.append(obj.getLocaleString("name").getLocaleValue());
                            selectedMetaInfo.append('-');
                            selectedMetaInfo.append(obj.getString("number"));
                            selectedMetaInfo.append('\n');
                        }
                    }
                }

                // 6、创建datamodel目录和安装包结构xml，创建当前业务应用dm包xml
                List<String> sqlNameList = new ArrayList<>();
                boolean hasXmlFlag = false;
                // Writes the datamodel XML under the zip root, then the app XML in the app folder.
                // The two JSON arrays and sqlNameList start empty, and hasXmlFlag starts false.
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);

                view.getPageCache().remove(SELECT_APP_PATH);

                // 7、zip本地安装包结构
                // set filelist.txt
                List<String> fileList = new ArrayList<>();
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists the files under datamodel at this point; their number is added to count.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                count.getAndAdd(appSourceList.size());

                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    // Keeps the part after the first "datamodel" in the path, so <zip
                    // root>/datamodel/1.5/main/a1/x.xml becomes /1.5/main/a1/x.xml. filelist.txt
                    // itself is left out.
                    int datamodelIndex = appSource.indexOf("datamodel");
                    String appRelPath = appSource.substring(datamodelIndex + "datamodel".length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                // 生成当前元数据的filelist.txt
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);

                // zip dm文件
                zipDmFile(appPackageName);
                // 记录应用的dm包名
                appZipNames.add(appPackageName);

                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                appMd5Input = Files.newInputStream(zipPath);
                // 删除当前这个业务应用的安装包本地缓存
                if (selectAppFile.exists()) {
                    // Removes this app's folder once its dm zip exists, so the next app's metadata
                    // is written into a fresh folder.
                    AppUtils.deleteKd(selectAppFile);
                }

            } catch (Exception e) {
                // Any failure for one app returns null for the whole group.
                logger.error(e);
                return null;
            } finally {
                if (appMd5Input != null) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                    }

                }
            }
            // Advances the shared counter only for apps that reached the end of the try.
            ScheduleUtil.addPacketFeedbackProgress(this.addPacketProgress, total, ++this.complete);
        }
        DynamicObject subDataPacket;

        try {
            String appSequenceInfo = this.view.getPageCache().get("appsequenceinfo");
            if (StringUtils.isNotBlank(appSequenceInfo)) {
                // An app order stored under appsequenceinfo replaces the list built in the loop,
                // so appInfo.xml follows that stored order.
                appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
            }


            // 8、生成appInfo.xml
            if (appNumberList != null && !appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }

            // 将服务端错误日志写入errorInfo.txt
            if (detailErrorInfo.length() > 0) {
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo.toString(), packagePath);
            }

            //压缩安装包根目录
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);

            // 上传
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";

            // The upload name is the guide number, an underscore, the current time in milliseconds
            // and .zip.
            String fileName = guide.getString("number") + '_' + System.currentTimeMillis() + ".zip";
            // The remote folder is the configured save path followed directly by the packet
            // number; no separator is added here.
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath, downloadPath, uploadPath, fileName);
            // An empty upload result counts as a failure and returns null.
            if (list.isEmpty()) {
                logger.error("上传文件失败，请重试！");
                return null;
            }
            // 创建子数据包
            Map<String, Object> custParam = new HashMap<>();
            // Splits the group key back into cloud id and cloud number for the sub packet's custom
            // parameters.
            String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            // Builds the CONFIG sub packet row, linked to the guide and to the first uploaded
            // file, with the collected description and file count.
            subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(), guide.getLong("id"),
                    -1, list.get(0).getLong("id"), fileName, custParam, selectedMetaInfo.toString(), count.get());
        } catch (Exception e) {
            logger.error("导出元数据异常。", e);
            return null;
        } finally {
            // Runs whether packaging succeeded or not. It removes the zip root, then removes the
            // package folder above it if that folder is left empty.
            try {
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                // 9、删除本地安装包目录
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        if (!deleteFlag) {
                            logger.warn("delete file" + appNumberPath.getAbsolutePath() + "fail.");
                        }
                    }
                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
            }
        }

        return subDataPacket;
    }


    /**
     * 导出编码规则和单据类型数据，写出.sql
     *
     * @param objectFile 选中的结果对象
     * @param appPath    业务应用保存路径
     */
    public void exportSource(Object objectFile, String appPath) {
        String fileName = "";
        // Objects of any other type keep an empty name and list, so an empty file named .sql is
        // created.
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // getName drops any directory part of the name, so a/rule1 becomes rule1.sql under
        // <appPath>/preinsdata.
        Path filePath = Paths.get(FileUtils.cleanString(appPath), PREINSDATA, FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // An existing file is left unchanged; content is written only when this call creates the
        // file.
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath.toString()));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);) {
                        for (String data : dataList) {
                            // Each entry is written in UTF-8, followed by the platform line
                            // separator.
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures are only logged, and the caller gets no signal.
                logger.error(ex);
            }
        }
    }

    /**
     * func: 将文本内容写入packagePath指定的文件，已存在时先删除
     *
     * @param detailErrorInfo 写入的文本内容
     * @param packagePath     路径
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        OutputStream fos = null;
        // The checked path is used for writing, while the File used for delete and create keeps
        // the raw path.
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = FileUtils.createFile(packagePath);
        try {
            if (packageFile.exists()) {
                // A failed delete only logs a warning. createNewFile then returns false on the
                // existing file, and nothing is written.
                boolean delete = packageFile.delete();
                if (!delete) {
                    logger.warn("delete file" + packageFile.getAbsolutePath() + "fail.");
                }
            }
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                // Writes the whole text as UTF-8; an empty string leaves an empty file.
                fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // IO errors are logged and recorded in the app log, not thrown.
            logger.error(e);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception exception) {
                logger.error(exception);
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
            }
        }
    }

    /**
     * Requires the zippath page cache entry set by exportMetadata. It zips that folder into
     * <zippath>/dm/<appPackageName>.zip and throws RiccBizException when writing fails.
     */
    public void zipDmFile(String appPackageName) {
        String zipPath = view.getPageCache().get(ZIP_PATH);
        JSONArray files = new JSONArray();

        File file = FileUtils.createFile(zipPath);
        // When the root folder is missing, the list stays empty and no source is passed to
        // zipFile.
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        // The dm folder is created inside the root being zipped, before the output file is opened
        // there.
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }

        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        // try-with-resources closes the ZIP stream, which finishes the archive.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath));) {
            // zip文件
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**
     * Builds a title such as 【Sales-sal】 followed by the localized metadata label. A non-blank
     * industry name is added in brackets, giving 【Sales-sal(Retail)】; a blank one adds nothing.
     */
    public static String getfirstNodeText(String appName, String appNumber, String industryName) {
        StringBuilder firNodeText = new StringBuilder("【");
        firNodeText.append(appName);
        firNodeText.append('-');
        firNodeText.append(appNumber);
        if (StringUtils.isNotBlank(industryName)) {
            firNodeText.append('(');
            firNodeText.append(industryName);
            firNodeText.append(')');
        }
        firNodeText.append('】');
        firNodeText.append(ResManager.loadKDString("元数据", "MetaDataExportHelper_7", "sys-ricc-platform", new Object[0]));
        return firNodeText.toString();
    }

}
