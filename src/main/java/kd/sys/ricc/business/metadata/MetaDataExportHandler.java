/*
 * Exports the metadata of chosen developer-portal apps into zip sub-data-packets, one per business
 * cloud, and can mirror the same files into a local git working copy that is then committed and
 * pushed. exportMetadataByCloud drives the run: it loads the apps, groups them by cloud,
 * optionally pulls the repository, calls exportMetadata once per cloud group, saves the
 * sub-packets in one batch and finally pushes. For each app, getLoadResourceIdList refills shared
 * instance lists and flags, either from a selection tree cached in the page cache or from every
 * resource of the app via getNoLoadResourceIdList. exportMetadata then writes each resource kind
 * to a local folder and, when pushing, to the git folder too. Credentials, paths, paramMap,
 * dataModelMaps and appFileNameList set during pull or export are read during push, and
 * dataModelMaps and appFileNameList are never cleared.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.instance.Instance;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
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
 * Holds mutable per-run state in its fields, so the per-app lists are overwritten for each app and
 * the git fields set by pullGitFile are read later by exportMetadata and pushGitFile on the same
 * instance.
 */
public class MetaDataExportHandler {
    private static final Log logger = LogFactory.getLog(MetaDataExportHandler.class);
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BIZCLOUD = "bizcloud";
    /**
     * Serves both as the joiner of cloud id and cloud number in group keys and as the regex passed
     * to split; it has no regex metacharacters, so it matches the three literal characters, e.g.
     * "101'-'fi" splits into ["101", "fi"].
     */
    private static final String KEY_SPLIT = "'-'";
    private static final String DETAILERRORINFO = "detailerrorinfo";
    private static final String DATAMODEL = "datamodel";
    private static final String ZIP_PATH = "zippath";
    private static final String SQLENTRYENTITY = "sqlentryentity";
    private static final String SELECT_APP_PATH = "selectapppath";
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String PREINSDATA = "preinsdata";
    private static final String SELECTAPPIDS = "selectappids";
    private static final String APPIDSVALUE = "appidsvalue";
    private static final String LEFTROOT = "leftroot";
    /**
     * Human-readable list of what was selected for one cloud group; exportMetadata empties it
     * first, the tree and resource-loading methods append to it, and it ends up as the description
     * passed to createEntryRow.
     */
    private final StringBuilder selectedMetaInfo = new StringBuilder();
    private IFormView view;
    private AddPacketProgress addPacketProgress;
    /**
     * Progress counters: total is the number of selected app ids and complete rises by one after
     * each app that has metadata, so progress is reported as complete of total.
     */
    private int complete = 0;
    private int total = 0;
    /**
     * The lists and the two flags below describe the resources of the current app only;
     * getLoadResourceIdList clears them at the start of every app before filling them again.
     */
    private List<String> pageIds = new ArrayList<>();
    private List<String> scriptIds = new ArrayList<>();
    private boolean appFlag = false;
    private boolean cloudFlag = false;
    private List<String> btIdList = new ArrayList<>();
    private List<String> crIdList = new ArrayList<>();
    // 应用工作台ID
    private List<Long> wkBenchList = new ArrayList<>();
    //树所有节点
    private List<String> treeNodeList = new ArrayList<>();
    // git本地仓库
    private String gitLocalPath = "";
    /**
     * Root of the temporary git working copy created by pullGitFile; pushGitFile deletes it in its
     * finally block whether the push works or not.
     */
    private File gitLocalRepo = null;
    //git datamodel路径
    private String gitDataModelPath = "";
    // git用户名
    private String userName = "";
    // git密码
    private String passgit = "";
    // git配置文件路径
    private String gitConfigUrl = "";
    // json数据文件
    private String jsonFileName = "kdpkgs.json";
    // json配置文件路径
    private String metaJsonPath = "";
    // json配置文件
    private File metaJsonFile = null;
    // 定义一个有序的HashMap来存储需要的参数
    private LinkedHashMap<String, Object> paramMap = new LinkedHashMap<>(16);
    /**
     * One map per exported cloud, app or page record, built by createMetaDataMap and given a files
     * list by addMetaDataFile; pushGitFile writes the whole list under the datamodel key of
     * kdpkgs.json.
     */
    private List<Map<String, Object>> dataModelMaps = new ArrayList<>(16);
    /**
     * Base file names found under each app's git folder, collected after each app; pushGitFile
     * adds them to the commit file list and to the commit detail text.
     */
    private List<String> appFileNameList = new ArrayList<>(16);



    /**
     * The view supplies the data model, entry rows and page cache that the export reads and
     * writes; the progress object gets feedback updates and failure messages.
     */
    public MetaDataExportHandler(IFormView view , AddPacketProgress addPacketProgress) {
        this.view = view;
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * 按业务云分组导出勾选应用的元数据
     *
     * @param selectedPacket 资源包
     * @param selectAppList 勾选的应用ID
     * @return 成功标记
     */
    public String exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList){
        // Loads only the apps that still exist, along with each app's cloud reference, which
        // appListGroupByCloud and the default names below depend on.
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        DynamicObject[] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
                "id,number,isv,name,version,bizcloud.id as cloudid,bizcloud", new QFilter[]{idFilter});
        // 加载应用不存在
        if (appInfos.length <= 0) {
            // Fails the whole run when none of the chosen ids load; if only some load, the rest
            // simply drop out of the grouping.
            throw new RiccBizException(ResManager.loadKDString("勾选的应用信息异常，可能已被删除",
                    "MetaDataExportHandler_0",
                    "sys-ricc-platform",
                    new Object[]{}));
        }
        // 任务进度
        this.total = selectAppList.size();
        // Reports zero of total before any work so the progress display starts empty.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, 0);
        //1、获取默认的云编码、应用编码和版本
        String defaultCloudNum = appInfos[0].getDynamicObject(BIZCLOUD).getString("number");
        String defaultAppNum = appInfos[0].getString("number");
        // Fixed version segment used in every path, giving the layout datamodel/1.5/main/<app>.
        String defaultAppVersion = "1.5";
        List<String> appNums = new ArrayList<>(16);
        // Besides returning the groups, this fills appNums with every loaded app number for
        // pullGitFile.
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos, appNums);
        // 元数据导出向导
        DynamicObject guide = ConfigItemHelper.queryGuideByNumber("ricc_metadata_export", "id,name,number");
        // 本次任务下所有子数据包
        Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
        List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // The ispush field on the form decides whether git pull, the git copies and the push take
        // part at all.
        boolean isPush = dataEntity.getBoolean("ispush");
        if(isPush){
            // 拉取git文件
            String pullResult = pullGitFile(appNums);
            if(!pullResult.contains("success")){
                return pullResult;
            }
        }
        // Only RiccBizException is caught and rethrown with its message appended; other runtime
        // exceptions pass through unchanged.
        try{
            complete = 0;
            for (Map.Entry<String, List<String>> entry : entrySet) {
                // Each group key has the form cloudId'-'cloudNumber, and its value is the list of
                // app ids in that cloud.
                DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum,
                        defaultAppNum, defaultAppVersion, guide, entry.getValue(), isPush);
                // exportMetadata returns null on any failure, which stops the loop so no
                // sub-packet from this run is saved.
                if(subdataPacket == null){
                    throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试！",
                            "MetaDataExportHandler_1",
                            "sys-ricc-platform", new Object[]{}));
                }
                subdataPackets.add(subdataPacket);
            }
            // Saved in one batch only after every cloud group produced its sub-packet.
            SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
        } catch (RiccBizException e) {
            logger.error("导出元数据发生异常", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据异常，请重试！%s",
                    "MetaDataExportHandler_2",
                    "sys-ricc-platform", new Object[]{}), e.getMessage()), e);
        }
        // userName and passgit are set only when pullGitFile found the user's entry in the
        // distributed cache, so without that entry no push happens even when ispush is on.
        if(isPush && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(passgit)){
            QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
            String pushResult = pushGitFile(filter);
            if(!pushResult.contains("success")){
                return pushResult;
            }
        }
        return "success";
    }

    /**
     * 拉取git文件
     *
     * @param appNums appNums
     * @return 成功标记
     */
    private String pullGitFile(List<String> appNums) {
        //拉取git仓库文件
        long currUserId = RequestContext.get().getCurrUserId();
        // The page cache holds the encrypted git user name under a key per current user; that
        // encrypted value is also part of the distributed-cache key.
        String key = "ricc_gitmsg_" + currUserId;
        // 获取加密的用户名及其他参数
        String encryptUserName = view.getPageCache().get(key);
        // Example key shape: clusterName.accountId.git.<encrypted user name>; the password, url
        // and branch are read from this entry.
        String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId()
                + ".git." + encryptUserName;
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
        // When the entry is absent, every git field stays empty and "success" is returned, so the
        // export runs without any git copies and the push is skipped.
        if(distributeSessionlessCache.contains(distributeKey)){
            // 获取并解密用户名
            userName = Encrypters.decode(encryptUserName);
            String encryptPassGit = (String) distributeSessionlessCache.get(distributeKey,"passgit");
            passgit = Encrypters.decode(encryptPassGit);
            String gitUrl = (String) distributeSessionlessCache.get(distributeKey,"giturl");
            String gitBranch = (String) distributeSessionlessCache.get(distributeKey,"gitbranch");
            // 本地仓库路径
            gitLocalPath = FileUtils.generateLocalPath();
            gitLocalRepo = FileUtils.createFile(gitLocalPath);
            if (!gitLocalRepo.exists()) {
                gitLocalRepo.mkdirs();
            }
            //datamodel存放路径
            gitDataModelPath = gitLocalPath + File.separator + DATAMODEL;
            File gitDataModelFile = FileUtils.createFile(gitDataModelPath);
            if(!gitDataModelFile.exists()){
                gitDataModelFile.mkdirs();
            }
            //配置文件路径
            metaJsonPath = gitLocalPath + File.separator + jsonFileName;
            // 创建File对象并清理路径
            metaJsonFile = new File(FileUtils.cleanString(metaJsonPath));
            gitConfigUrl = gitLocalPath + File.separator + ".git";
            File gitFile = new File(FileUtils.cleanString(gitConfigUrl));
            FileInputStream inputStream = null;
            // Cloning happens only when the folder has no .git directory; an existing working copy
            // is used as it is.
            if(!gitFile.exists()){
                try {
                    // 确保 URL、分支、用户名和密码都不为空
                    if (StringUtils.isNotEmpty(gitUrl) && StringUtils.isNotEmpty(gitBranch)
                            && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(passgit)) {
                        String result = GITCodeHostingServiceImpl.cloneRepository(gitUrl, gitLocalPath,
                                gitBranch, null, userName, passgit);
                        // A failed clone is reported to the progress object and its message
                        // returned, which makes exportMetadataByCloud stop before exporting.
                        if (!result.contains("success")) {
                            result = ResManager.loadKDString("拉取远程分支到本地仓库失败，请检查北斗系统登录页信息是否正确:%s",
                                    "MetaDataExportHandler_16",
                                    "sys-ricc-platform",
                                    new Object[]{result});
                            addPacketProgress.fail(result);
                            return result;
                        }
                    }
                    if(metaJsonFile.isFile()){
                        inputStream = new FileInputStream(metaJsonFile);
                        // 将InputStream转化为字符串
                        String resStr = FileUtils.inputStreamToString(inputStream);
                        // OrderedField keeps the key order from the file, so the top-level keys
                        // keep their order when pushGitFile writes the map back.
                        paramMap = JSON.parseObject(resStr, LinkedHashMap.class, Feature.OrderedField);
                        // The old datamodel list is removed when it holds entries, so that the
                        // file written at push time holds only the records exported in this run
                        // under that key.
                        if(!paramMap.isEmpty() && paramMap.containsKey(DATAMODEL) && paramMap.get(DATAMODEL) != null){
                            List<Map<String,Object>> remoteDataModelMaps = (List<Map<String, Object>>)paramMap.get(DATAMODEL);
                            if(!remoteDataModelMaps.isEmpty()){
                                for(Map<String,Object> dataModelMap : remoteDataModelMaps){
                                    String appNumber = (String)dataModelMap.get("appnumber");
                                    if(appNums.contains(appNumber)){
                                    }
                                }
                                // 移除datamodel，将在导出过程中重新添加最新的
                                paramMap.remove(DATAMODEL);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 出现异常，抛出错误信息
                    throw new KDBizException(ResManager.loadKDString("拉取远程分支到本地仓库失败:%s",
                            "MetaDataExportHandler_17",
                            "sys-ricc-platform",
                            new Object[]{e.getMessage()}));
                } finally {
                    // Closing in finally releases the file even when parsing throws and the
                    // exception is turned into KDBizException.
                    if (inputStream != null) {
                        safeClose(inputStream);
                    }
                }
            }
        }
        return "success";
    }

    /**
     * 提交datamodel元数据信息至git
     *
     * @param filter 过滤器
     * @return 成功标记
     */
    private String pushGitFile(QFilter filter) {
        try{
            // Adds run information to the map read from kdpkgs.json; accountid must parse as a
            // number, otherwise the catch turns the error into KDBizException.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 添加基础信息
            paramMap.put("createdate", simpleDateFormat.format(new Date()));
            paramMap.put("domainurl", UrlService.getDomainContextUrl());
            paramMap.put("tenantcode", RequestContext.get().getTenantId());
            paramMap.put("accountid", Long.valueOf(RequestContext.get().getAccountId()));
            // 添加datamodle数据转至参数集合
            paramMap.put(DATAMODEL, dataModelMaps);
            // 将json配置写入文件
            FileUtils.writeMap2File(FileUtils.cleanString(metaJsonPath), paramMap);
            //读取git配置文件文件名称列表
            List<String> gitConfigFiles = getFileNameList(FileUtils.cleanString(gitConfigUrl));
            //获取需要同步和git仓库的数据模型文件
            gitConfigFiles.addAll(appFileNameList);
            // json配置文件名添加
            gitConfigFiles.add(jsonFileName);
            // A random UUID cut to 23 characters serves as commit message and as commitid;
            // "8-4-4-4" digits with hyphens is exactly 8+1+4+1+4+1+4 = 23 characters, so the last
            // group is dropped.
            String annotation = UUID.randomUUID().toString().substring(0,23);
            String gitResult=GITCodeHostingServiceImpl.commitAndPush(gitLocalPath,userName,passgit, annotation,gitConfigFiles);
            // 加载数据包信息
            DynamicObject dataPacket = BusinessDataServiceHelper.loadSingle("ricc_datapacket",
                    "commitstatus,commitid,commitdetail,commitdetail_tag", filter.toArray());
            // On a failed push the packet record is loaded but left unchanged, and the message
            // goes to the progress object and back to the caller.
            if(!gitResult.contains("success")) {
                gitResult = ResManager.loadKDString("提交代码仓失败，请检查北斗系统登录页信息是否正确:%s",
                        "MetaDataExportHandler_18",
                        "sys-ricc-platform", new Object[]{gitResult});
                addPacketProgress.fail(gitResult);
                return gitResult;
            } else {
                // 设置提交状态、提交编号、提交文件清单
                dataPacket.set("commitstatus","1");
                dataPacket.set("commitid",annotation);
                // 截取
                String fileListStr = ResManager.loadKDString("文件清单", "MetaDataExportHandler_20",
                        "sys-ricc-platform", new Object[]{});
                List<String> transferDetail = new ArrayList<>(16);
                transferDetail.add(fileListStr);
                transferDetail.addAll(appFileNameList);
                // Example: label plus "a.dym" and "b.xml" joins to label,a.dym,b.xml; commitdetail
                // keeps the first 20 characters followed by "..." when longer, while
                // commitdetail_tag holds the full list with each comma turned into CRLF.
                String joinStr = String.join(",", transferDetail);
                String allFileNameStr = joinStr.replace(",", "\r\n");
                if(joinStr.length() > 20){
                    joinStr =  joinStr.substring(0,20) + "...";
                }
                dataPacket.set("commitdetail",joinStr);
                dataPacket.set("commitdetail_tag",allFileNameStr);
                // Saving through the save operation stores commitstatus "1", the commit id and
                // both detail texts on the data packet.
                SaveServiceHelper.saveOperate("ricc_datapacket",
                        new DynamicObject[]{dataPacket}, OperateOption.create());
            }
        } catch (Exception e){
            // 出现异常，抛出错误信息
            throw new KDBizException(ResManager.loadKDString("提交代码仓失败:%s",
                    "MetaDataExportHandler_19",
                    "sys-ricc-platform", new Object[]{e.getMessage()}));
        } finally {
            //清理本地临时仓库目录
            if(gitLocalRepo != null){
                // The working copy is deleted here on success and on failure, so a later run
                // always starts from a fresh clone or folder.
                FileUtils.deleteLocalFile(gitLocalRepo);
            }
        }
        return "success";
    }

    /**
     * 获取指定路径下的所有文件名称列表 包含文件 包含子目录的文件
     *
     * @param gitLocalPath gitLocalPath
     * @return 文件名称列表
     */
    private List<String> getFileNameList(String gitLocalPath){
        // Returns the last path segment of every file found recursively; duplicates are kept, e.g.
        // "C:\\repo\\a\\x.xml" and "/repo/b/x.xml" both give "x.xml".
        List<String> appFileList = new ArrayList<>(16);
        //获取路径下的所有文件绝对路径
        DevportalUtil.recursiveFiles(gitLocalPath, appFileList);
        List<String> fileNameList = new ArrayList<>(16);
        for (String addfileName : appFileList) {
            // The regex "\\\\" matches one backslash, so Windows separators become '/' before
            // splitting.
            String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
            String fileName = splitFileNames[splitFileNames.length - 1];
            fileNameList.add(fileName);
        }
        return fileNameList;
    }

    /**
     * 勾选应用按业务云的视角分组
     *
     * @param appInfos app数组信息
     * @param appNums 应用编码
     * @return 信息
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfos, List<String> appNums){
        // Example: apps A and B in cloud 10 "fi" and app C in cloud 20 "hr" give {"10'-'fi": [A,
        // B], "20'-'hr": [C]}; as a HashMap it returns the groups in no fixed order.
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.length);
        for (DynamicObject oneApp : appInfos) {
            String cloudId = oneApp.getDynamicObject(BIZCLOUD).getString("id");
            String cloudNumber = oneApp.getDynamicObject(BIZCLOUD).getString("number");
            // The key keeps both id and number because exportMetadata later splits it to name the
            // git cloud folder and to fill cloudId and cloudNumber on the sub-packet.
            String key = cloudId + KEY_SPLIT + cloudNumber;
            // 应用id
            String appId = oneApp.getString("id");
            //应用编码
            appNums.add(oneApp.getString("number"));
            List<String> appIdList = new ArrayList<>();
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
     * 导出同一业务云下勾选应用的元数据
     *
     * @param selectedPacket 资源包或者制品包
     * @param cloudInfo 业务云信息
     * @param defaultCloudNum defaultCloudNum
     * @param defaultAppNum defaultAppNum
     * @param defaultAppVersion defaultAppVersion
     * @param guide 制品包
     * @param selectAppList selectAppList
     * @param isPush 是否推送git
     * @return 子数据包
     */
    private DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum,
                                         String defaultAppNum, String defaultAppVersion, DynamicObject guide,
                                         List<String> selectAppList, boolean isPush) {
        // An empty group yields null, which the caller treats as an export failure.
        if (selectAppList == null || selectAppList.isEmpty()) {
            return null;
        }
        //本地环境路径
        String localPath = FileUtils.generateLocalPath();
        //1.2、包名：云编码-应用编码-dm
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-" + "dm";
        String gitCloudPath = "";
        // gitDataModelPath is non-empty only after a pull that found credentials, so the git
        // folders below exist only in that case.
        if(isPush && StringUtils.isNotEmpty(gitDataModelPath)){
            // The cloud number from the group key, in lower case, names the git folder, e.g.
            // "10'-'FI" gives datamodel/fi.
            String cloudName = cloudInfo.split(KEY_SPLIT)[1].toLowerCase();
            //云路径
            gitCloudPath = gitDataModelPath + File.separator + cloudName;
            File gitCloudFile = FileUtils.createFile(gitCloudPath);
            if(!gitCloudFile.exists()){
                gitCloudFile.mkdirs();
            }
        }
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        // 以traceId区分本次导出的目录
        String traceIdHash = RequestContext.get().getTraceId();
        String defaultZipPath = defaultDmPath + File.separator + traceIdHash;
        // 缓存拼装 云和应用的路径
        view.getPageCache().put(ZIP_PATH, defaultZipPath);
        // 路径：.../datamodel/版本/main
        String defaultAppPath = defaultZipPath
                + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main";
        try {
            // A folder that cannot be created aborts the group with null before any app is
            // processed.
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            // 创建应用路径目录
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败", e);
            return null;
        }
        List<String> appZipNames = new ArrayList<>();
        // 部署SQL行数
        int sqlRowCount = view.getModel().getEntryRowCount(SQLENTRYENTITY);
        // Error text already in the page cache is carried forward, and loading problems for this
        // group are appended to it for errorInfo.txt.
        String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
        StringBuilder detailErrorInfo = new StringBuilder();
        detailErrorInfo.append(detailErrorInfoStr == null ? "" : detailErrorInfoStr);
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        // Emptied per cloud group so each sub-packet describes only its own apps.
        selectedMetaInfo.delete(0, selectedMetaInfo.length());
        AtomicInteger count = new AtomicInteger();
        for (String selectAppId : selectAppList) {
            // 加载用户选择的应用
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            if (selectAppMeta == null) {
                continue;
            }

            JSONArray dbschemaMsg = new JSONArray();
            JSONArray preinsdataMsg = new JSONArray();
            AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, view.getModel());
            // 加载需导出的资源ID
            getLoadResourceIdList(selectAppId, detailErrorInfo);
            // 选择应用编码
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            String gitAppPath = "";
            // Git app layout is datamodel/<cloud>/1.5/main/<app>; an existing folder is deleted so
            // files removed from the app do not linger in the repository.
            if(isPush && StringUtils.isNotEmpty(gitCloudPath)){
                // git仓下路径：datamodel/云编码/版本/main/应用编码
                gitAppPath = gitCloudPath + File.separator + defaultAppVersion
                        + File.separator + "main" + File.separator + selectAppNum;
                File gitAppFile = FileUtils.createFile(gitAppPath);
                if(!gitAppFile.exists()){
                    gitAppFile.mkdirs();
                } else{
                    // 如果文件夹存在，先删除原文件夹下的旧数据文件，防止更新原记录数据
                    FileUtils.deleteLocalFile(gitAppFile);
                }
            }
            appNumberList.add(selectAppNum);
            // 选择业务云编码
            String selectCloudId = selectAppMeta.getBizCloudID();
            DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId,
                    BOS_DEVPORTAL_BIZCLOUD, "number");
            // The app's own cloud number, not the group default, names the inner package
            // "<cloud>-<app>-dm".
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            // 选择应用路径
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            // 缓存应用路径
            view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
            // 应用包：云编码-应用编码-dm
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-" + "dm";
            InputStream appMd5Input = null;
            try {
                File selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
                if (!selectAppFile.exists()) {
                    selectAppFile.mkdirs();
                }
                // Cloud metadata is written locally, and when pushing is also written to git,
                // reloaded in full to read its modifier and recorded in dataModelMaps with its
                // file list.
                if (cloudFlag) {
                    // 元数据导出按照云应用类型
                    DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                    if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                        DevportalUtil.expCloudMetadata(selectCloudId, gitAppPath, "EXPORT_CLOUD");
                        // 加载业务云完整对象
                        DynamicObject cloud  = BusinessDataServiceHelper.loadSingle(selectCloudId, "bos_devportal_bizcloud");
                        DynamicObject modifier = cloud.getDynamicObject("modifier");
                        String modifierName = "";
                        if(modifier != null){
                            modifierName = modifier.getLocaleString("name").getLocaleValue();
                        }
                        // 排除路径字段，添加修改人和修改时间
                        Map<String, Object> metaDataMap = createMetaDataMap(cloud, selectCloudNum, selectAppNum, modifierName);
                        //记录元数据对应的文件清单
                        addMetaDataFile("EXPORT_CLOUD", selectCloudNum,
                                defaultAppVersion, selectAppNum, selectCloudId, metaDataMap);
                        dataModelMaps.add(metaDataMap);
                    }
                }
                // App metadata follows the same pattern as cloud metadata, using the app record
                // for name, number, modifier and modify date.
                if (appFlag) {
                    // 元数据导出按照应用类型
                    DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                    if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                        DevportalUtil.expAppMetadata(selectAppId, gitAppPath, "EXPORT_APP");
                        // 加载应用完整对象
                        DynamicObject bizApp  = BusinessDataServiceHelper.loadSingle(selectAppId, BOS_DEVPORTAL_BIZAPP);
                        DynamicObject modifier = bizApp.getDynamicObject("modifier");
                        String modifierName = "";
                        if(modifier != null){
                            modifierName = modifier.getLocaleString("name").getLocaleValue();
                        }
                        // 排除路径字段，添加修改人和修改时间
                        Map<String, Object> metaDataMap = createMetaDataMap(bizApp, selectCloudNum, selectAppNum, modifierName);
                        //记录元数据对应的文件清单
                        addMetaDataFile("EXPORT_APP", selectCloudNum,
                                defaultAppVersion, selectAppNum, selectAppId, metaDataMap);
                        dataModelMaps.add(metaDataMap);
                    }
                }
                if (!pageIds.isEmpty()) {
                    // 处理页面的元数据
                    // 批量获取表单数据实体
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_formmeta");
                    // Pages and their modifiers are loaded in two batch calls rather than one per
                    // page; the toMap merge keeps the later entry when an id repeats.
                    DynamicObject[] pageDyms = BusinessDataServiceHelper.load(pageIds.toArray(), dataEntityType);

                    Map<String, DynamicObject> pageDymMap = Arrays.stream(pageDyms)
                            .collect(Collectors.toMap(pageDym -> pageDym.getString("id"),
                            pageDym -> pageDym, (k1, k2) -> k2));

                    // Only pages with a modifier id take part, and each id must parse as a long.
                    List<Long> modifierIdList = Arrays.stream(pageDyms)
                        .filter(pageDym -> StringUtils.isNotEmpty(pageDym.getString("modifierid")))
                        .map(pageDym -> Long.valueOf(pageDym.getString("modifierid")))
                        .collect(Collectors.toList());

                    // 批量获取修改人信息
                    MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
                    DynamicObject[] userDyms = BusinessDataServiceHelper.load(modifierIdList.toArray(), userEntityType);

                    Map<String, DynamicObject> userDymMap = Arrays.stream(userDyms)
                            .collect(Collectors.toMap(userDym -> userDym.getString("id"),
                                    userDym -> userDym, (k1, k2) -> k2));
                    for (String pageId : pageIds) {
                        // 不存在的元数据直接跳过
                        if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
                            // metadata导出表单元数据
                            DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
                            if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                                DevportalUtil.expFormMetadata(pageId, gitAppPath, "EXPORT_PAGE");
                                // 获取页面对象
                                DynamicObject page = pageDymMap.get(pageId);
                                // A page missing from the batch result has already been written to
                                // git but gets no dataModelMaps record.
                                if(page == null){
                                    continue;
                                }
                                String modifierId = page.getString("modifierid");
                                DynamicObject modifier = userDymMap.get(modifierId);
                                String modifierName = "";
                                if(modifier != null){
                                    modifierName = modifier.getLocaleString("name").getLocaleValue();
                                }
                                // 排除路径字段，添加修改人和修改时间
                                Map<String, Object> metaDataMap = createMetaDataMap(page, selectCloudNum, selectAppNum, modifierName);
                                //记录元数据对应的文件清单
                                addMetaDataFile("EXPORT_PAGE", selectCloudNum,
                                        defaultAppVersion, selectAppNum, pageId, metaDataMap);
                                dataModelMaps.add(metaDataMap);
                            }
                        }
                    }
                }
                if (!scriptIds.isEmpty()) {
                    // 处理脚本
                    for (String scriptId : scriptIds) {
                        // Scripts are written locally and to git but produce no dataModelMaps
                        // record.
                        DevportalUtil.expScriptMeta(scriptId, selectAppPath);
                        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                            DevportalUtil.expScriptMeta(scriptId, gitAppPath);
                        }
                    }
                }
                // Each item names a schema script and its url; exportSchOrPreSource writes it
                // under the "dbschema" type for both the local and the git folder.
                if (dbschemaMsg != null && !dbschemaMsg.isEmpty()) {
                    // 判断获取到数据库脚本信息
                    for (int i = 0; i < dbschemaMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) dbschemaMsg.get(i);
                        String urlName = urlObj.getString(URL_NAME);
                        String url = urlObj.getString(URL);
                        AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
                        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                            AppPackageUtil.exportSchOrPreSource(gitAppPath, urlName, url, "dbschema");
                        }
                    }
                }
                if (preinsdataMsg != null && !preinsdataMsg.isEmpty()) {
                    // 判断获取到预置数据脚本信息
                    for (int i = 0; i < preinsdataMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) preinsdataMsg.get(i);
                        String urlName = urlObj.getString(URL_NAME);
                        String url = urlObj.getString(URL);
                        AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, PREINSDATA);
                        if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                            AppPackageUtil.exportSchOrPreSource(gitAppPath, urlName, url, PREINSDATA);
                        }
                    }
                }
                // 判断是否有SQL结尾的文件信息
                List<String> sqlNameList = new ArrayList<>();
                if (!crIdList.isEmpty()) {
                    // 导出编码规则
                    List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
                    // 判断获取到编码文件
                    if (!coderuleFileList.isEmpty()) {
                        for (CoderuleFile coderuleFile : coderuleFileList) {
                            // 编码规则文件名称
                            sqlNameList.add(coderuleFile.getFileName() + ".sql");
                            exportSource(coderuleFile, selectAppPath);
                            if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                                exportSource(coderuleFile, gitAppPath);
                            }
                        }
                    }
                }
                if (!btIdList.isEmpty()) {
                    // 导出单据类型
                    List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
                    // 判断获取到单据类型
                    if (!billtypeExportFileList.isEmpty()) {
                        for (BillTypeFile billtypeFile : billtypeExportFileList) {
                            // 单据类型文件名
                            sqlNameList.add(billtypeFile.getFileName() + ".sql");
                            exportSource(billtypeFile, selectAppPath);
                            if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                                exportSource(billtypeFile, gitAppPath);
                            }
                        }
                    }
                }

                boolean hasXmlFlag = false;
                boolean hasGitXmlFlag = false;
                // The git export gets a throwaway list so sqlNameList reflects only the local
                // export; each call's return value sets the xml flag for its own folder.
                if (!wkBenchList.isEmpty()) {
                    // 导出工作台
                    hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
                    if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                        // 导出工作台
                        hasGitXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, gitAppPath, new ArrayList<>(1));
                    }
                }

                //元数据记录信息以 元数据.xml形式记录
                // 创建云xml
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum,
                        defaultAppVersion, defaultZipPath);
                // 创建应用的xml
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg,
                        preinsdataMsg, sqlNameList, hasXmlFlag);
                // 创建应用的xml
                if(isPush && StringUtils.isNotEmpty(gitAppPath)){
                    AppPackageUtil.createAppXML(selectAppId, selectAppNum, gitAppPath, dbschemaMsg,
                            preinsdataMsg, sqlNameList, hasGitXmlFlag);
                }
                // Runs on every push, including apps that wrote nothing to git.
                if(isPush) {
                    appFileNameList.addAll(getFileNameList(gitAppPath));
                }
                // 缓存应用路径 清理滞空
                view.getPageCache().remove(SELECT_APP_PATH);
                List<String> fileList = new ArrayList<>();
                // 获取应用下的所有文件信息
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists every file under datamodel, which at this point holds only the current app
                // because earlier app folders were deleted after zipping.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                // 元数据数量累加
                count.getAndAdd(appSourceList.size());
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach(appSource -> {
                    // Path is taken after the first "datamodel" in the absolute path, e.g.
                    // ".../datamodel/1.5/main/gl/x.dym" gives "/1.5/main/gl/x.dym"; filelist.txt
                    // itself is left out.
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                // zip包路径、创建zip文件 dm
                zipDmFile(appPackageName);
                appZipNames.add(appPackageName);
                // 设置zip包文件流
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                appMd5Input = Files.newInputStream(zipPath);
                // Deleting the app folder after zipping keeps the next app's file count,
                // filelist.txt and zip free of this app's files.
                if (selectAppFile.exists()) {
                    // 删除无用的文件信息
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                // Any failure in one app returns null for the whole group, which the caller turns
                // into an error.
                logger.error(e);
                return null;
            } finally {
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
            // Advances progress after each app that had metadata.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, ++complete);
        }

        // 写xml文件
        DynamicObject subDataPacket;
        try {
            // An order cached by the page replaces the order in which apps were exported here.
            String appSequenceInfo = view.getPageCache().get("appsequenceinfo");
            if (StringUtils.isNotBlank(appSequenceInfo)) {
                // 从缓存获取应用信息
                appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
            }
            if (appNumberList != null && !appNumberList.isEmpty()) {
                // 创建一个xml文件记录应用编码顺序
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                // appInfo.xml records app numbers in that order and counts as one more metadata
                // file.
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
                count.getAndIncrement();
            }
            if (detailErrorInfo.length() > 0) {
                // 如果错误信息不为空
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo.toString(), packagePath);
            }
            // 生成zip包
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            // Example upload name: guide number "ricc_metadata_export" plus the current millis and
            // ".zip".
            String fileName = guide.getString("number") + "_" + System.currentTimeMillis() + ".zip";
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            // 上传文件
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(),
                    localPath, downloadPath, uploadPath, fileName);
            // An empty upload result means no file record, so the group fails with null.
            if (list.isEmpty()) {
                logger.error("上传文件失败，请重试！");
                return null;
            }
            Map<String, Object> custParam = new HashMap<>();
            String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
            // 源文件信息
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            // The sub-packet row records the config packet type, the guide id, the uploaded file
            // id and name, the cloud id and number, the selection text and the metadata count.
            subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(), guide.getLong("id"), -1,
                    list.get(0).getLong("id"), fileName, custParam, selectedMetaInfo.toString(), count.get());
        } catch (Exception e) {
            logger.error("导出元数据异常。", e);
            return null;
        } finally {
            try {
                // The zip folder is removed after upload or failure, and its parent package folder
                // too once it holds nothing else.
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);

                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    // 如果文件夹为空，删除它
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
     * 创建生成元数据Map，排除路径字段，添加修改人、修改时间
     *
     * @param dynamicObject dynamicObject
     * @param selectCloudNum 云编码
     * @param selectAppNum 应用编码
     * @param modifier 修改人名称
     * @return 元数据映射
     */
    private Map<String, Object> createMetaDataMap(DynamicObject dynamicObject, String selectCloudNum,
                                                  String selectAppNum, String modifier){
        // 使用LinkedHashMap保持字段顺序
        LinkedHashMap<String, Object> metadataMap = new LinkedHashMap<>(16);
        // Fields go in a fixed order: name, number, appnumber, cloudnumber, modifier,
        // dcmodifydate, with files added later by addMetaDataFile.
        metadataMap.put("name", dynamicObject.getLocaleString("name").getLocaleValue());
        metadataMap.put("number", dynamicObject.getString("number"));
        metadataMap.put("appnumber", selectAppNum);
        metadataMap.put("cloudnumber", selectCloudNum);
        metadataMap.put("modifier", modifier);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date modifydate = dynamicObject.getDate("modifydate");
        String modifydateStr = "";
        // A missing modify date becomes an empty string instead of failing.
        if(modifydate != null){
            modifydateStr = simpleDateFormat.format(modifydate);
        }
        metadataMap.put("dcmodifydate", modifydateStr);
        return metadataMap;
    }

    /**
     * 在临时目录导出元数据，并将其文件相对路径记录到元数据映射中
     *
     * @param sourceType 类型
     * @param selectCloudNum 选择云号码
     * @param defaultAppVersion 默认应用版本
     * @param selectAppNum 选择应用编号
     * @param id id
     * @param metadataMap 元数据映射
     */
    private void addMetaDataFile(String sourceType, String selectCloudNum, String defaultAppVersion,
                                 String selectAppNum, String id, Map<String, Object> metadataMap){
        //本地环境临时路径
        String tempPath = FileUtils.generateLocalPath();
        //临时model路径
        String tempDataModelPath = tempPath + File.separator + DATAMODEL + File.separator
                + selectCloudNum + File.separator + defaultAppVersion + File.separator + "main" + File.separator + selectAppNum;
        File tempDataModelFile = FileUtils.createFile(tempDataModelPath);
        if (!tempDataModelFile.exists()) {
            tempDataModelFile.mkdirs();
        }
        // Only the three known types export anything; another type leaves the folder empty, giving
        // an empty files list.
        if("EXPORT_CLOUD".equals(sourceType)){
            DevportalUtil.expCloudMetadata(id, tempDataModelPath, "EXPORT_CLOUD");
        }else if("EXPORT_APP".equals(sourceType)){
            DevportalUtil.expAppMetadata(id, tempDataModelPath, "EXPORT_APP");
        }else if("EXPORT_PAGE".equals(sourceType)){
            DevportalUtil.expFormMetadata(id, tempDataModelPath, "EXPORT_PAGE");
        }
        if (tempDataModelFile.isDirectory()) {
            // 获取所有文件，包括子文件
            List<String> absoluteFilePaths = new ArrayList<>(16);
            DevportalUtil.recursiveFiles(tempDataModelPath, absoluteFilePaths);

            // 转换为相对路径
            List<String> relativeFilePaths = new ArrayList<>(absoluteFilePaths.size());
            for (String absoluteFilePath : absoluteFilePaths) {
                // 替换反斜杠为正斜杠
                String relativeFilePath = absoluteFilePath.substring(tempPath.length()).replace("\\", "/");
                relativeFilePaths.add(relativeFilePath);
            }
            metadataMap.put("files",relativeFilePaths);
        }
        // 删除临时目录
        FileUtils.deleteLocalFile(tempDataModelFile);
    }

    /**
     * getLoadResourceIdList
     *
     * @param selectAppId 应用Id
     * @param detailErrorInfo 错误信息
     */
    private void getLoadResourceIdList(String selectAppId, StringBuilder detailErrorInfo) {
        // Clears the previous app's selection first, so a return below leaves this app with
        // nothing extra to export.
        pageIds.clear();
        scriptIds.clear();
        appFlag = false;
        cloudFlag = false;
        btIdList.clear();
        crIdList.clear();
        wkBenchList.clear();
        treeNodeList.clear();
        // The page cache holds, under the app id, the serialized tree of nodes the user checked
        // for that app.
        String selectAppNode = view.getPageCache().get(selectAppId);
        TreeNode selectAppTreeNode = null;
        if (StringUtils.isNotBlank(selectAppNode)) {
            selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
            AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
        }
        // Without a cached tree nothing is chosen, and only SQL scripts and xml files are produced
        // for this app.
        if (treeNodeList.isEmpty()) {
            return;
        }
        //只有一个节点时加载应用下的全部资源
        if (treeNodeList.size() == 1) {
            getNoLoadResourceIdList(selectAppId, detailErrorInfo);
            return;
        }

        // 获取应用信息说明选择
        getSelectedAppInfo(selectAppTreeNode);

        // Checks run in order and the first match wins; e.g. "x#123_page" gives page "123",
        // "x#45_script" gives script "45", "678#cr" gives code rule "678" and "99#bench" gives
        // workbench 99.
        for (String id : treeNodeList) {
            if (id.endsWith(PAGE)) {
                String pageSource = id.split("#")[1];
                String pageId = pageSource.substring(0, pageSource.indexOf(PAGE));
                pageIds.add(pageId);
            } else if (id.endsWith(SCRIPT)) {
                String scriptSource = id.split("#")[1];
                String scriptId = scriptSource.substring(0, scriptSource.indexOf(SCRIPT));
                scriptIds.add(scriptId);
            } else if (id.endsWith("#cld")) {
                cloudFlag = true;
            } else if (id.endsWith("#app")) {
                appFlag = true;
            } else if (id.endsWith("cr")) {
                crIdList.add(id.split("#cr")[0]);
            } else if (id.endsWith("bt")) {
                btIdList.add(id.split("#bt")[0]);
            } else if (id.endsWith("bench")) {
                String wkBenchId = id.split("#")[0];
                wkBenchList.add(Long.valueOf(wkBenchId));
            }
        }
    }

    /**
     * 获取父点应用说明
     *
     * @param selectAppTreeNode SelectAppTreeNode
     */
    private void getSelectedAppInfo(TreeNode selectAppTreeNode) {
        // Writes the app name between dashed lines, then the checked child nodes.
        if(selectAppTreeNode == null){
            return;
        }
        String appName = selectAppTreeNode.getText();
        selectedMetaInfo.append("\n------");
        selectedMetaInfo.append(appName);
        selectedMetaInfo.append("------\n");
        List<TreeNode> childTreeNodeList = selectAppTreeNode.getChildren();
        if(childTreeNodeList != null){
            getChildrenSelectedInfo(childTreeNodeList);
        }
    }

    /**
     * 获取子点应用说明
     *
     * @param childTreeNodeList ChildTreeNodeList
     */
    private void getChildrenSelectedInfo(List<TreeNode>childTreeNodeList) {
        // Walks the tree depth first; ids containing "sec" are wrapped in 【】 and ids containing
        // "menu" start on a new line and end with '：', e.g. a menu node "Sales" adds "\nSales：\n".
        Iterator<TreeNode> childTreeNodeIterator = childTreeNodeList.iterator();
        while(childTreeNodeIterator.hasNext()){
            TreeNode childTreeNode = childTreeNodeIterator.next();
            String id = childTreeNode.getId();
            if(id.contains("sec")){
                selectedMetaInfo.append('【');
            }
            if(id.contains("menu")){
                selectedMetaInfo.append('\n');
            }
            selectedMetaInfo.append(childTreeNode.getText());
            if(id.contains("sec")){
                selectedMetaInfo.append('】');
            }
            if(id.contains("menu")){
                selectedMetaInfo.append('：');
            }
            selectedMetaInfo.append('\n');
            List<TreeNode> childTreeNodeChild = childTreeNode.getChildren();
            if(childTreeNodeChild != null){
                getChildrenSelectedInfo(childTreeNode.getChildren());
            }
        }
    }

    /**
     * 导出脚本文件
     *
     * @param objectFile 规则文件信息
     * @param appPath    应用路径
     */
    public void exportSource(Object objectFile, String appPath) {
        // Handles code rule and bill type files; any other object gives an empty name and no
        // content.
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // The file goes to <appPath>/preinsdata/<name>.sql; getName drops any folder part in the
        // name so the file stays in preinsdata.
        Path filePath = Paths.get(FileUtils.cleanString(appPath),
                "preinsdata", FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // An existing file is left unchanged, so the first export of a name wins.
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
     * Replaces any file at the path with the given text in UTF-8; errors are logged and recorded
     * through AppUtils.addLog instead of being thrown.
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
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
            boolean packageCreate = packageFile.createNewFile();
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                // 使用UTF-8编码将字符串写入文件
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
     * 生成dm文件
     *
     * @param appPackageName appPackageName
     */
    public void zipDmFile(String appPackageName) {
        // zip包路径
        String zipPath = view.getPageCache().get(ZIP_PATH);
        // The folder is zipped only if it exists; the dm subfolder is created before writing the
        // archive into it.
        JSONArray files = new JSONArray();

        File file = FileUtils.createFile(zipPath);
        if (file.exists()) {
            files.add(zipPath);
        }

        //创建dm目录
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }

        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        // try-with-resources closes the archive, and an IOException becomes RiccBizException,
        // which exportMetadata catches and turns into null.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            // zip压缩文件写入
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**
     * Fills the resource lists, flags and description for every resource of the app, one
     * first-level node kind at a time; a load failure adds an error line and leaves everything
     * empty.
     */
    public void getNoLoadResourceIdList(String bizAppId, StringBuilder detailErrorInfo) {
        AppMetadata appMeta;
        try {
            appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        } catch (Exception e) {
            // 加载数据异常提醒
            detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：加载应用失败 ，id=%s",
                            "MetaDataExportHandler_3",
                            "sys-ricc-platform",new Object[]{}),
                    bizAppId));
            logger.error("getNoLoadResourceIdList：加载应用失败，id=" + bizAppId, e);
            return;
        }
        String appType = appMeta.getDevType();
        String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String appNum = appMeta.getNumber();
        String inheritPath = appMeta.getInheritPath();
        // Each first-level node's number picks which resource kind is loaded below.
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();
        selectedMetaInfo.append("\n------");
        // The header text comes from getFirstNodeText using the app name and number.
        selectedMetaInfo.append(MetaDataDeployHandler.getFirstNodeText(appName, appNum, ""));
        selectedMetaInfo.append("------");
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject) firNodeObj;
            // 一级节点 number
            String firNumber = firNode.getString("number");
            // cloudFlag is set only when the app is the base app of its cloud and that base app
            // still exists.
            if ("cloudnum".equals(firNumber)) {
                String bizCloudId = appMeta.getBizCloudID();
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
                        BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // A missing cloud adds an error line with app name and cloud id instead of
                // failing.
                if (Objects.isNull(cloudObject)) {
                    detailErrorInfo.append(String.format(ResManager.loadKDString(
                                    "getNoLoadResourceIdList：%1$s所在的业务云【%2$s】不存在。",
                                    "MetaDataExportHandler_4",
                                    "sys-ricc-platform",
                                    new Object[]{}), appName, bizCloudId));
                } else {
                    String cloudBaseAppId = cloudObject.getString("baseapp_id");
                    QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                    QFilter[] filters = new QFilter[]{qFilter};
                    Boolean cloudBaseAppExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
                    if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                        selectedMetaInfo.append('\n')
                                .append(ResManager.loadKDString("业务云：",
                                "MetaDataExportHandler_5",
                                "sys-ricc-platform",
                                new Object[]{})).append('\n');
                        selectedMetaInfo.append(cloudObject.getString("name"));
                        selectedMetaInfo.append('-');
                        selectedMetaInfo.append(bizCloudId);
                        cloudFlag = true;
                    }
                }
            }
            if ("appnum".equals(firNumber)) {
                selectedMetaInfo.append("\n\n")
                        .append(ResManager.loadKDString("应用信息(包括菜单、功能分组)：",
                                "MetaDataExportHandler_6",
                                "sys-ricc-platform",
                                new Object[]{})).append('\n');
                selectedMetaInfo.append(appName);
                selectedMetaInfo.append('\n');
                appFlag = true;
            }
            if ("billtypenum".equals(firNumber)) {
                // Bill types are looked up for every app id from the app's inheritance path, not
                // only this app.
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                // 加载单据类型
                List<Map<String, Object>> billTypeList = Collections.emptyList();
                // A failed lookup adds an error line and continues with no bill types.
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错", exception);
                    detailErrorInfo.append(String.format(ResManager.loadKDString(
                                    "getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：%s",
                                    "MetaDataExportHandler_7",
                                    "sys-ricc-platform", new Object[]{}), exception.getMessage()));
                }
                if (billTypeList != null && !billTypeList.isEmpty()) {
                    selectedMetaInfo.append('\n')
                            .append(ResManager.loadKDString("单据类型：",
                                    "MetaDataExportHandler_8",
                                    "sys-ricc-platform",
                                    new Object[]{})).append('\n');
                    for (Map<String, Object> billType : billTypeList) {
                        btIdList.add(String.valueOf(billType.get("id")));
                        selectedMetaInfo.append(billType.get("name"));
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            if ("coderulenum".equals(firNumber)) {
                // 查询编码规则
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                // Code rules use the same inherited app ids; a failed lookup is logged and added
                // to the error text.
                List<CodeRuleInfo> codeRules = Collections.emptyList();
                try {
                    codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错", exception);
                    detailErrorInfo.append(ResManager.loadKDString(
                            "getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：%s",
                            "MetaDataExportHandler_9",
                            "sys-ricc-platform",
                            new Object[]{exception.getMessage()}));
                }
                if (codeRules != null && !codeRules.isEmpty()) {
                    selectedMetaInfo.append('\n')
                            .append(ResManager.loadKDString("编码规则：",
                                    "MetaDataExportHandler_10",
                                    "sys-ricc-platform",
                                    new Object[]{})).append('\n');
                    for (CodeRuleInfo codeRule : codeRules) {
                        crIdList.add(codeRule.getId());
                        selectedMetaInfo.append(codeRule.getName());
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            if ("pagenum".equals(firNumber)) {
                // 查询页面(单据视图)
                QFilter appFilter = new QFilter("bizapp", "=", bizAppId);
                QFilter[] pageFilters = new QFilter[]{appFilter};
                // Pages are found through unit-form relation rows for this app; with none, the
                // page kind is skipped.
                boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);
                if (!pageExist) {
                    continue;
                }
                List<String> formIds = new ArrayList<>();
                List<String> formAndUnitIds = new ArrayList<>();
                Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform",
                        "bizunit,form", pageFilters);
                unitreForms.forEach((unitreKey, unitreVal) -> {
                    String formId = unitreVal.getString("form");
                    String bizUnitId = unitreVal.getString("bizunit");
                    formIds.add(formId);
                    // Each relation becomes "formId≌unitId", e.g. "F1≌U7", so form and unit can be
                    // matched after form names are loaded.
                    String formAndUnitId = formId + '≌' + bizUnitId;
                    formAndUnitIds.add(formAndUnitId);
                });
                QFilter[] metaFilters = new QFilter[]{new QFilter("id", "in", formIds)};
                Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache(
                        "bos_formmeta", "id,name,number", metaFilters);
                List<String> formInfos = new ArrayList<>();
                // Joins forms to relations by form id, giving "unit≌form≌name≌number", e.g.
                // "U7≌F1≌Order≌ord01".
                fromMetaResult.forEach((metaKey, metaValue) -> formAndUnitIds.forEach(form -> {
                    String[] formAndUnitInfo = form.split("≌");
                    if (formAndUnitInfo.length == 2) {
                        String formId = formAndUnitInfo[0];
                        if (formId.equals(metaKey)) {
                            String unitId = formAndUnitInfo[1];
                            String formName = metaValue.getLocaleString("name").getLocaleValue();
                            String formNum = metaValue.getString("number");
                            String formInfo = unitId + '≌' + formId + '≌' + formName + '≌' + formNum;
                            formInfos.add(formInfo);
                        }
                    }
                }));
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                selectedMetaInfo.append('\n')
                        .append(ResManager.loadKDString("页面：",
                                "MetaDataExportHandler_11",
                                "sys-ricc-platform",
                                new Object[]{})).append('\n');
                // Pages are listed under each function packet whose id equals the unit id, with
                // the packet name printed once before its first page.
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    boolean pageFlag = true;
                    for (String formInfo : formInfos) {
                        String[] formInfoArr = formInfo.split("≌");
                        String bizUnitId = formInfoArr[0];
                        String bizFormId = formInfoArr[1];
                        String bizFormName = formInfoArr[2];
                        String bizFormNumber = formInfoArr[3];
                        if (bizUnitId.equals(nodeId)) {
                            pageIds.add(bizFormId);
                            if (pageFlag) {
                                selectedMetaInfo.append('【');
                                selectedMetaInfo.append(functionElement.getName().getLocaleValue());
                                selectedMetaInfo.append("】\n");
                                pageFlag = false;
                            }
                            selectedMetaInfo.append(bizFormName);
                            selectedMetaInfo.append('-');
                            selectedMetaInfo.append(bizFormNumber);
                            selectedMetaInfo.append('\n');
                        }
                    }
                }
            }
            if ("scriptnum".equals(firNumber)) {
                // 查询脚本
                QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
                QFilter[] scriptFiltersExist = new QFilter[]{appFilter};
                // With no plugin scripts for this app the script kind is skipped.
                boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                if (!scriptExist) {
                    continue;
                }
                String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
                String scriptOrderBy = "txt_scriptnumber";
                // Scripts come sorted by script number and are grouped under the function packet
                // whose id equals their unit id.
                Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                        scriptFields, scriptFiltersExist, scriptOrderBy);
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                selectedMetaInfo.append('\n')
                        .append(ResManager.loadKDString("脚本：",
                                "MetaDataExportHandler_12",
                                "sys-ricc-platform",
                                new Object[]{})).append('\n');
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    String text = (String) functionElement.getName().getDefaultItem();
                    if (!scriptInfos.isEmpty()) {
                        boolean scriptFlag = true;
                        for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                            DynamicObject scriptInfo = entry.getValue();
                            String bizScriptUnitId = scriptInfo.getString("bizunitid");
                            String bizScriptId = scriptInfo.getString("id");
                            if (bizScriptUnitId.equals(nodeId)) {
                                if (scriptFlag) {
                                    selectedMetaInfo.append('【');
                                    selectedMetaInfo.append(text);
                                    selectedMetaInfo.append("】\n");
                                    scriptFlag = false;
                                }
                                scriptIds.add(bizScriptId);
                                selectedMetaInfo.append(scriptInfo.getString("txt_scriptname"));
                                selectedMetaInfo.append('-');
                                selectedMetaInfo.append(scriptInfo.getString("txt_scriptnumber"));
                                selectedMetaInfo.append('\n');
                            }
                        }
                    }
                }
            }
            if ("workbenchnum".equals(firNumber)) {
                QFilter qApp;
                // Dev type "2" queries workbenches of the master app instead of this app.
                if ("2".equals(appType)) {
                    qApp = new QFilter("bizapp", "=", masterAppId);
                } else {
                    qApp = new QFilter("bizapp", "=", bizAppId);
                }
                QFilter[] filters = new QFilter[]{qApp};
                // 查询应用工作台
                String selectFields = "id,number,name,schemetype";
                // Sorted by scheme type so each heading appears before its group; every scheme id
                // is exported, while only types "1" and "3" get a heading, each printed once.
                DynamicObject[] protalSchemaObjects = BusinessDataServiceHelper.load(
                        "portal_scheme", selectFields, filters, "schemetype");

                if (protalSchemaObjects != null && protalSchemaObjects.length > 0) {
                    boolean sysWorkBench = true;
                    boolean personalWorkBench = true;
                    selectedMetaInfo.append('\n')
                            .append(ResManager.loadKDString("应用工作台：",
                                    "MetaDataExportHandler_13",
                                    "sys-ricc-platform",
                                    new Object[]{})).append('\n');
                    for (DynamicObject protalSchemaObject : protalSchemaObjects) {
                        String pageSchemeKey = protalSchemaObject.getString("id");
                        wkBenchList.add(Long.valueOf(pageSchemeKey));
                        String pageSchemeType = protalSchemaObject.getString("schemetype");
                        if ("1".equals(pageSchemeType)) {
                            if (sysWorkBench) {
                                selectedMetaInfo.append('\n')
                                        .append(ResManager.loadKDString("默认方案：",
                                                "MetaDataExportHandler_14",
                                                "sys-ricc-platform",
                                                new Object[]{})).append('\n');
                                sysWorkBench = false;
                            }
                        } else if (personalWorkBench && "3".equals(pageSchemeType)) {
                            selectedMetaInfo.append('\n')
                                    .append(ResManager.loadKDString("个性方案：",
                                            "MetaDataExportHandler_15",
                                            "sys-ricc-platform",
                                            new Object[]{})).append('\n');
                            personalWorkBench = false;
                        }
                        selectedMetaInfo.append(protalSchemaObject.getString("name"));
                        selectedMetaInfo.append('\n');
                    }
                }
            }
        }
    }

    /**
     * Close errors are logged, not thrown, so they cannot hide the result of the caller's try
     * block.
     */
    private void safeClose(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
}
