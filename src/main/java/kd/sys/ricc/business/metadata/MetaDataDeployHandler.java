/*
 * Builds the trees of deployable metadata (business cloud, app info, pages, scripts, bill types,
 * code rules and workbench schemes) that are shown and chosen per app. One path takes a list of
 * selected tree nodes: getSelectedAppList sorts them by id suffix into per-kind menu lists and
 * gathers the app ids they belong to. getNodeList then rebuilds one tree per gathered app from
 * those lists and stores each as JSON in treeNodeMap, so getSelectedAppList must run first on the
 * same instance. The other path, getOneAppTreeNodes, builds an app's full tree from platform data
 * and collects load failures in detailErrorMsg and detailErrorLogInfo for the caller to read.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>
 *     元数据部署组装数据
 * </P>
 */
@SuppressWarnings({"rawtypes", "unchecked","js:S3776","js:S1149","js:S6204","js:S2095","js:S2176","js:S1192","js:S1659"})
public class MetaDataDeployHandler {

    private Log logger = LogFactory.getLog(this.getClass());
    // Key in each selection map that holds the parent node id; the maps also carry "id" and TEXT.
    private static final String PARENTID = "parentid";
    // Parent id given to every per-app root node; in getSelectedAppList, a selected node whose
    // parent is this value is taken as a cloud root.
    public static final String ROOTNODE = "rootnode";
    // Id suffixes: PAGE and SCRIPT end page and script leaf ids, while SECPAGE and SECSCRIPT end
    // the function-group nodes above them, so a selected id can be classified by its ending alone.
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    private static final String SECPAGE = "#secpage";
    private static final String SECSCRIPT = "#secscript";
    private static final String TEXT = "text";
    //应用
    public static final String BIZAPP = "bizapp";
    //应用id
    public static final String BIZAPPID = "bizappid";
    // Values compared with the "number" of each first-level definition from
    // AppPackageUtil.getFirNodes to decide which subtree getOneAppTreeNodes builds for it.
    public static final String APP_NUM = "appnum";
    public static final String CLOUD_NUM  = "cloudnum";
    public static final String SCRIPT_NUM = "scriptnum";
    public static final String BILLTYPE_NUM = "billtypenum";
    public static final String CODERULE_NUM = "coderulenum";
    public static final String PAGE_NUM = "pagenum";
    public static final String WORKBENCH_NUM = "workbenchnum";
    // Prefixes of first-level node ids in the rebuilt selection tree; '#' and the app id are
    // appended, e.g. "pagemeta#firmenu#A1" for app A1.
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String WORKBENCH_ID = "workbench#firmenu";

    //所属行业
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";

    // Business cloud entity, read for an app's cloud name and the cloud's base app.
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    //应用下对应页面实体
    public static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    // 云id——云对象
    private Map<String, Map<String, Object>> rootCloudInfo = new HashMap<>(4);
    //应用id——应用对象
    private Map<String, Map<String, Object>> rootAppInfos = new HashMap<>();
    //云信息
    private List<Map<String, Object>> cloudMenu = new ArrayList<Map<String, Object>>();
    //应用信息
    private List<Map<String, Object>> appMenu = new ArrayList<Map<String, Object>>();
    //页面信息
    private List<Map<String, Object>> pageMenu = new ArrayList<Map<String, Object>>();
    //脚本信息
    private List<Map<String, Object>> scriptMenu = new ArrayList<Map<String, Object>>();
    //编码信息
    private List<Map<String, Object>> codeRuleMenu = new ArrayList<Map<String, Object>>();
    //单据类型信息
    private List<Map<String, Object>> billTypeMenu = new ArrayList<Map<String, Object>>();
    //工作台信息
    private List<Map<String, Object>> workbenchMenu = new ArrayList<Map<String, Object>>();
    // 选择对象树节点列表
    private List<Map<String, Object>> selectNodes;
    // 选择应用集合
    private List<String> selectAppIdList = new ArrayList<>();
    // 选择云集合
    private List<String> selectCloudIdList = new ArrayList<>();
    // Technical failure details with exception messages and line separators, for logs;
    // detailErrorMsg holds the shorter user-facing text. Both only grow and are filled by
    // getOneAppTreeNodes.
    private StringBuilder detailErrorLogInfo = new StringBuilder();
    private StringBuilder detailErrorMsg = new StringBuilder();
    // 应用下的元数据树
    private Map<String, String> treeNodeMap = new LinkedHashMap<>();

    // Used for the selection path; getSelectedAppList iterates this list, so it must be non-null
    // there.
    public MetaDataDeployHandler(List<Map<String, Object>> selectNodes) {
        this.selectNodes = selectNodes;
    }
    // Leaves selectNodes null; enough for getOneAppTreeNodes, which does not read the selection.
    public MetaDataDeployHandler(){

    }

    // Filled by getOneAppNodeList, keyed by app id in the order apps were processed.
    public Map<String, String> getTreeNodeMap() {
        return treeNodeMap;
    }

    // Read after getOneAppTreeNodes to get the detailed failure text; empty if every load
    // succeeded.
    public StringBuilder getDetailErrorLogInfo() {
        return detailErrorLogInfo;
    }

    // User-facing failure summary, appended to rather than replaced across calls on this instance.
    public StringBuilder getDetailErrorMsg() {
        return detailErrorMsg;
    }

    // Walks the selected nodes once, files each into the menu list for its kind and returns the
    // distinct app ids the selection touches. bizAppIds lists ids to be treated as app roots even
    // when their parent cloud is not selected.
    public List<String> getSelectedAppList(List<Object> bizAppIds) {
        for (Map<String, Object> selectNode : selectNodes) {
            String bizId = (String) selectNode.get("id");
            String bizParent = (String) selectNode.get(PARENTID);
            // Top-level selections hang under ROOTNODE and are cloud roots; their ids are
            // remembered so later app nodes under them are recognised.
            if (bizParent.equals(ROOTNODE)) {
                rootCloudInfo.put(bizId, selectNode);
                selectCloudIdList.add(bizId);
            } else if (bizId.endsWith("#cld")) {
                AppPackageUtil.pushSourceToCollection(cloudMenu, selectNode, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("#app")) {
                AppPackageUtil.pushSourceToCollection(appMenu, selectNode, bizId, selectAppIdList, 0);
            } else if (bizId.endsWith(PAGE)) {
                AppPackageUtil.pushSourceToCollection(pageMenu, selectNode, bizId, selectAppIdList, 0);
            } else if (bizId.endsWith(SCRIPT)) {
                AppPackageUtil.pushSourceToCollection(scriptMenu, selectNode, bizId, selectAppIdList, 0);
            } else if (bizId.endsWith("bt")) {
                AppPackageUtil.pushSourceToCollection(billTypeMenu, selectNode, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("cr")) {
                AppPackageUtil.pushSourceToCollection(codeRuleMenu, selectNode, bizParent, selectAppIdList, 2);
            } else if (bizId.endsWith("bench")) {
                AppPackageUtil.pushSourceToCollection(workbenchMenu, selectNode, bizParent, selectAppIdList, 2);
            }else if(selectCloudIdList.contains(bizParent) || bizAppIds.contains(bizId)){
                rootAppInfos.put(bizId, selectNode);
                selectAppIdList.add(bizId);
            }
            // Runs for every selected node regardless of the branch above: any id containing a
            // first-level node id adds its app to the list.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject)firNodeObj;
                String firNodeId = firNode.getString("id");
                if(bizId.contains(firNodeId)){
                    // Takes the third '#'-separated part as the app id, e.g. "pagemeta#firmenu#A1"
                    // gives "A1"; the id needs at least three parts.
                    String bizAppId = bizId.split("#")[2];
                    if(!selectAppIdList.contains(bizAppId)){
                        selectAppIdList.add(bizAppId);
                    }
                }
            }
            // Group nodes for pages, scripts and workbench schemes do not end in an app id, so the
            // app is read from the third part of their parent id instead, e.g. parent
            // "x#firmenu#A1" gives "A1".
            if(bizId.endsWith( SECPAGE) || bizId.endsWith(SECSCRIPT) || bizId.startsWith("workbench#sysmenu") ||bizId.startsWith("workbench#permenu") ){
                String bizAppId = bizParent.split("#")[2];
                if(!selectAppIdList.contains(bizAppId)){
                    selectAppIdList.add(bizAppId);
                }
            }
        }
        // Returns the field itself, so getNodeList later iterates the same list and repeated calls
        // keep appending to it.
        return selectAppIdList;
    }


    // Builds one root per app gathered by getSelectedAppList; apps whose metadata cannot be loaded
    // add no root.
    public List<TreeNode> getNodeList() {
        List<TreeNode> addNodeList = new ArrayList<>(selectAppIdList.size());
        for (String bizAppId : selectAppIdList) {
            getOneAppNodeList(addNodeList,bizAppId);
        }
        return addNodeList;
    }
    // Builds the rebuilt selection tree for one app, appends its root to addNodeList and stores
    // the tree as JSON in treeNodeMap under the app id.
    public void getOneAppNodeList(List<TreeNode> addNodeList,String bizAppId){
        TreeNode appNode = getAppTreeNode(addNodeList, bizAppId);
        if(appNode == null) {
            return;
        }
        // Children are added in this fixed order, which sets the order of first-level nodes under
        // the root: cloud, app info, pages, scripts, bill types, code rules, workbench.
        getCloudTreeNode(bizAppId, appNode);
        getAppTreeNode(bizAppId,appNode);
        // Pages and scripts share chooseNode, which loads the app metadata, so it is skipped when
        // nothing of that kind was selected.
        if(!pageMenu.isEmpty()){
            String pageNodeId =PAGE_ID+ '#' + bizAppId;
            String firMenuName = ResManager.loadKDString("页面", "MetaDataDeployHandler_0", "sys-ricc-platform", new Object[0]);
            chooseNode(pageMenu, bizAppId, appNode, firMenuName, pageNodeId, SECPAGE);
        }
        if(!scriptMenu.isEmpty()){
            String scriptNodeId = SCRIPT_ID+'#'+bizAppId;
             String  firMenuName = ResManager.loadKDString("脚本", "MetaDataDeployHandler_1", "sys-ricc-platform", new Object[0]);
            chooseNode(scriptMenu, bizAppId, appNode, firMenuName, scriptNodeId, SECSCRIPT);
        }
        getBillTypeTreeNode(bizAppId, appNode);
        getCodeRuleTreeNode(bizAppId, appNode);
        getWorkBenchTreeNode(bizAppId, appNode);
        // 元数据树映射
        treeNodeMap.put(bizAppId,  SerializationUtils.toJsonString(appNode));
    }
    // Creates the app root node and appends it to addNodeList. Returns null only when the app was
    // not selected as a root and its metadata is absent from the cache.
    public TreeNode getAppTreeNode(List<TreeNode> addNodeList, String bizAppId) {
        Map<String, Object> rootAppInfo = rootAppInfos.get(bizAppId);
        TreeNode appNode;
        // App not chosen as a root itself: its label is built from the cached app metadata, as
        // getFirstNodeText shows.
        if (rootAppInfo == null) {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if(appMeta== null){
                return null;
            }
            String industryName = getIndustryName(appMeta.getIndustryId());
            String firNodeText = getFirstNodeText(appMeta.getName().getLocaleValue(), appMeta.getNumber(), industryName);
            appNode = new TreeNode(ROOTNODE, bizAppId, firNodeText);
            addNodeList.add(appNode);
        } else {
            // Selected app roots keep the text of the selected node and pass true as the extra
            // constructor argument.
            appNode = new TreeNode(ROOTNODE, bizAppId, (String) rootAppInfo.get(TEXT), true);
            addNodeList.add(appNode);
        }
        return appNode;
    }

    // Adds, for each cloud entry whose parent id contains the app id, a "business cloud"
    // first-level node with that parent id and under it the cloud node with id cloudId + "#cld".
    // Each matching entry adds its own first-level node.
    public void getCloudTreeNode(String bizAppId,TreeNode appNode ) {
        cloudMenu.forEach(cloudInfo->{
            String  cloudParentId = (String) cloudInfo.get(PARENTID);
            // Substring test, not equality, so any parent id that merely contains the app id also
            // matches.
            if (cloudParentId.indexOf(bizAppId) != -1) {
                String cloudId = (String) cloudInfo.get("id");
                String cloudName = (String) cloudInfo.get(TEXT);
                String cloudNodeId = cloudId + "#cld";
                TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentId, ResManager.loadKDString("业务云", "MetaDataDeployHandler_2", "sys-ricc-platform", new Object[0]));
                appNode.addChild(cloudFirMenu);
                TreeNode cloudSecMenu = new TreeNode(cloudParentId, cloudNodeId, cloudName);
                cloudFirMenu.addChild(cloudSecMenu);
            }
        });
    }

    // Same pattern as getCloudTreeNode for app-info entries: one first-level node per matching
    // entry, with the selected app entry beneath it.
    public void getAppTreeNode(String bizAppId,TreeNode appNode ) {
        appMenu.forEach(appInfo->{
            String  appParentId = (String) appInfo.get(PARENTID);
            if (appParentId.indexOf(bizAppId) != -1) {
                String appId = (String) appInfo.get("id");
                String appName = (String) appInfo.get(TEXT);
                TreeNode appFirMenu = new TreeNode(bizAppId, appParentId, ResManager.loadKDString("应用信息(包括菜单、功能分组)", "MetaDataDeployHandler_3", "sys-ricc-platform", new Object[0]));
                appNode.addChild(appFirMenu);
                TreeNode appSecMenu = new TreeNode(appParentId, appId, appName);
                appFirMenu.addChild(appSecMenu);
            }
        });
    }
    // Groups the selected bill types of this app under a single "bill type" first-level node. That
    // node takes the parent id of the first matching entry, and every later match is added beneath
    // it.
    public void getBillTypeTreeNode(String bizAppId, TreeNode appNode) {
        if (!billTypeMenu.isEmpty()) {
            boolean billTypeFlag = true;
            // Placeholder only; it is replaced on the first match before any child is added, and
            // never attached if nothing matches.
            TreeNode billFirMenu = new TreeNode();
            for (Map<String, Object> billTypeInfo : billTypeMenu) {
                String secParentId = (String) billTypeInfo.get(PARENTID);
                if (secParentId.indexOf(bizAppId) != -1) {
                    // The flag makes the first-level node be created once, on the first match, so
                    // an app without selected bill types gets no empty node.
                    if (billTypeFlag) {
                        billFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("单据类型", "MetaDataDeployHandler_4", "sys-ricc-platform", new Object[0]));
                        appNode.addChild(billFirMenu);
                        billTypeFlag = false;
                    }
                    String secId = (String) billTypeInfo.get("id");
                    String secText = (String) billTypeInfo.get(TEXT);
                    TreeNode billSecMenu = new TreeNode(secParentId, secId, secText);
                    billFirMenu.addChild(billSecMenu);
                }
            }
        }
    }

    // Same grouping as getBillTypeTreeNode, for code rules under a single "code rule" first-level
    // node.
    public void getCodeRuleTreeNode(String bizAppId, TreeNode appNode) {
        if (!codeRuleMenu.isEmpty()) {
            TreeNode codeFirMenu = new TreeNode();
            boolean codeRuleFlag = true;
            for (Map<String, Object> codeRuleInfo : codeRuleMenu) {
                String secParentId = (String) codeRuleInfo.get(PARENTID);
                if (secParentId.indexOf(bizAppId) != -1) {
                    if (codeRuleFlag) {
                        codeFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("编码规则", "MetaDataDeployHandler_5", "sys-ricc-platform", new Object[0]));
                        appNode.addChild(codeFirMenu);
                        codeRuleFlag = false;
                    }
                    String secId = (String) codeRuleInfo.get("id");
                    String secText = (String) codeRuleInfo.get(TEXT);
                    TreeNode codeSecMenu = new TreeNode(secParentId, secId, secText);
                    codeFirMenu.addChild(codeSecMenu);
                }
            }
        }
    }

    // Rebuilds a three-level workbench subtree for the app: one first-level node with id
    // WORKBENCH_ID#appId, one node per scheme group, and the selected schemes under their group.
    public void getWorkBenchTreeNode(String bizAppId, TreeNode appNode) {
        if (workbenchMenu.isEmpty()) return;
        // Gathers the distinct parent ids, which are the scheme-group ids, that contain the app
        // id, keeping first-seen order.
        List<String> thirdParentIds = new ArrayList<String>();
        for (Map<String, Object> workbenchInfo : workbenchMenu) {
            String thirdParentId = (String) workbenchInfo.get(PARENTID);
            if (!thirdParentIds.contains(thirdParentId)) {
                if (thirdParentId.indexOf(bizAppId) != -1) {
                    thirdParentIds.add(thirdParentId);
                }
            }
        }
        boolean workbencFirFlag = true;
        TreeNode workbencFirMenu = new TreeNode();
        for (String secMenuId : thirdParentIds) {
            // Fixed id per app, e.g. "workbench#firmenu#A1"; it becomes the parent id of every
            // group node below.
            String workbenchFirNodeId =  WORKBENCH_ID + '#' + bizAppId;
            if (workbencFirFlag) {
                workbencFirMenu = new TreeNode(bizAppId, workbenchFirNodeId, ResManager.loadKDString("应用工作台", "MetaDataDeployHandler_6", "sys-ricc-platform", new Object[0]));
                appNode.addChild(workbencFirMenu);
                workbencFirFlag = false;
            }
            // Group labels follow the prefixes getOneAppTreeNodes gives: sysmenu is the default
            // scheme, permenu the personal one; any other group id gets an empty label.
            String secMenuName = "";
            if (secMenuId.startsWith("workbench#sysmenu")) {
                secMenuName = ResManager.loadKDString("默认方案", "MetaDataDeployHandler_7", "sys-ricc-platform", new Object[0]);
            } else if (secMenuId.startsWith("workbench#permenu")) {
                secMenuName = ResManager.loadKDString("个性方案", "MetaDataDeployHandler_8", "sys-ricc-platform", new Object[0]);
            }
            TreeNode workbencSecMenu = new TreeNode(workbenchFirNodeId, secMenuId, secMenuName);
            workbencFirMenu.addChild(workbencSecMenu);
            // Scans the whole menu again for each group; entries are matched on exact parent id,
            // so each scheme lands only under its own group.
            workbenchMenu.forEach(workbenchInfo->{
                 String thirdId = (String) workbenchInfo.get("id");
                    String thirdParentId = (String) workbenchInfo.get(PARENTID);
                    String thirdText = (String) workbenchInfo.get(TEXT);
                    if (secMenuId.equals(thirdParentId)) {
                        TreeNode workbencThiMenu = new TreeNode(thirdParentId, thirdId, thirdText);
                        workbencSecMenu.addChild(workbencThiMenu);
                    }
            });
        }
    }

    // Rebuilds a page or script subtree: first-level node firMenuId, one node per function group
    // of the app, and the selected items under it. The group label comes from the app's function
    // packets, and groups not found there are left out.
    private void chooseNode(List<Map<String, Object>> tirMenu, String bizAppId, TreeNode appNode, String firMenuName, String firMenuId, String secNum) {
        List<String> tirParentIds = new ArrayList<String>();
        for (int i = 0; i < tirMenu.size(); i++) {
            Map<String, Object> tirMap = tirMenu.get(i);
            String sourceId = (String) tirMap.get("id");
            String tirParentId = (String) tirMap.get(PARENTID);
            if (!tirParentIds.contains(tirParentId)) {
                // Only items whose id contains the app id count; their parent ids are the group
                // ids, collected once each in first-seen order.
                if (sourceId.contains(bizAppId)) {
                    tirParentIds.add(tirParentId);
                }
            }
        }
        boolean sourceFlag = true;
        TreeNode firMetaMenu = new TreeNode();
        // The app is assumed present in the metadata cache here, since its packets are read
        // directly.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
        for (String sectId : tirParentIds) {
            // Strips the group suffix to get the function group id, e.g. "U1#secpage" with secNum
            // "#secpage" gives "U1"; each parent id must contain secNum.
            String unitId = sectId.substring(0, sectId.indexOf(secNum));
            for (AppFunctionPacketElement functionElement : functionPacketElements) {
                String funcType = functionElement.getType();
                // Packets of type "1" are never matched as groups here.
                if (!"1".equals(funcType)) {
                    String functionId = functionElement.getId();
                    if (unitId.equals(functionId)) {
                        if (sourceFlag) {
                            firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
                            appNode.addChild(firMetaMenu);
                            sourceFlag = false;
                        }
                        String bizUnitName = functionElement.getName().getLocaleValue();
                        TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
                        firMetaMenu.addChild(secMetaMenu);
                        tirMenu.forEach(thiMenuInfo->{
                                String tirId = (String) thiMenuInfo.get("id");
                                String tirParentId = (String) thiMenuInfo.get(PARENTID);
                                String tirText = (String) thiMenuInfo.get(TEXT);
                                // Leaf ids are built as appId#itemId plus suffix, so the first '#'
                                // part is the app, e.g. "A1#F9_page" gives "A1"; this keeps
                                // another app's items out of the group.
                                String sourceAppId = tirId.split("#")[0];
                                if (sectId.equals(tirParentId) && sourceAppId.equals(bizAppId)) {
                                    TreeNode thiMetaMenu = new TreeNode(tirParentId, tirId, tirText);
                                    secMetaMenu.addChild(thiMetaMenu);
                                }
                        });
                    }
                }
            }
        }
    }

    // Returns the localized industry name, or an empty string when the id is blank or no industry
    // record is loaded.
    public static String getIndustryName(Object industryId){
        String industryName = "";
        if(StringUtils.isNotBlank(industryId)){
            DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(industryId, BOS_DEVP_INDUSTRY, "name");
            if(StringUtils.isNotBlank(industryObject)){
                industryName = industryObject.getLocaleString("name").getLocaleValue();
            }
        }
        return industryName;
    }
    // Builds the full tree of deployable metadata for one app from platform data, one first-level
    // node per kind that has content. Returns an empty list when the app cannot be loaded; most
    // lookup failures are recorded in the error buffers instead of thrown.
    public List<TreeNode> getOneAppTreeNodes(String bizAppId){
        List<TreeNode> treeNodeList = new ArrayList<>();
        AppMetadata appMeta;
        // A load failure is reported through detailErrorMsg and the log, and the app simply yields
        // no nodes.
        try{
          appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        }catch(Exception e){
            String msg = String.format(ResManager.loadKDString("应用id为【%s】加载异常！","MetaDataDeployHandler_9", "sys-ricc-platform", new Object[0]), bizAppId);
            detailErrorMsg.append(msg);
            logger.error(msg,e);
            return treeNodeList;
        }
        if (appMeta == null) {
            return treeNodeList;
        }
        String appType = appMeta.getDevType();
        String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String inheritPath = appMeta.getInheritPath();
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();
        String industryName = getIndustryName(appMeta.getIndustryId());
        // First-level nodes come out in the order of the definitions array; each definition is
        // handled by the branch matching its number, and every branch builds ids as definition id
        // + "#" + app id.
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject)firNodeObj;
            String firNodeName = firNode.getString("name");
            String firNodeId = firNode.getString("id") + "#" + bizAppId;
            String firNumber = firNode.getString("number");
            // Cloud branch: the cloud node is shown only under the cloud's own base app.
            if (CLOUD_NUM.equals(firNumber)) {
                String bizCloudId = appMeta.getBizCloudID();
                // 所属业务云
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // A missing cloud record stops the whole build with an exception rather than being
                // logged like the other lookups.
                if(Objects.isNull(cloudObject)){
                    throw new RiccBizException(String.format(ResManager.loadKDString("%1$s所在的业务云【%2$s】不存在。", "MetaDataDeployHandler_10",  "sys-ricc-platform", new Object[0]), appName,bizCloudId));
                }
                String cloudBaseAppId = cloudObject.getString("baseapp_id");
                QFilter qFilter = new QFilter("id","=",cloudBaseAppId);
                QFilter[] filters = {qFilter};
                Boolean cloudBaseAppExist = QueryServiceHelper.exists("bos_devportal_bizapp",filters);
                // Requires both that the base app still exists as an app record and that it is
                // this app; for any other app of the cloud no cloud node is added.
                if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(cloudFirMenu);
                    String cloudNodeId = bizCloudId + "#cld";
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }
            }
            // App info is added unconditionally, with id appId + "#app".
            if (APP_NUM.equals(firNumber)) {
                TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(appFirMenu);
                String bizAppNodeId = bizAppId + "#app";
                String appNodeText = appName;
                // Full-width parentheses, e.g. name "Sales" with industry "Retail" shows as
                // "Sales（Retail）"; a blank industry leaves the bare name.
                if(StringUtils.isNotBlank(industryName)){
                    appNodeText= appName+"（"+ industryName +"）";
                }
                TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                appFirMenu.addChild(appSecMenu);
            }
            // Bill types are read for the app ids returned by DevportalUtil.getAllAppIds from the
            // inherit path and this app, so they may come from more than one app.
            if(BILLTYPE_NUM.equals(firNumber)) {
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath,bizAppId);
                List<Map<String, Object>>  billTypeList = Collections.emptyList();
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("BillTypeServiceHelper.getBillTypesByAppId出错", exception);
                    // The short message goes to detailErrorMsg and a line separator is appended
                    // only if it already held text; detailErrorLogInfo gets the message with the
                    // exception text.
                    if(StringUtils.isNotBlank(detailErrorMsg)){
                        detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错","MetaDataDeployHandler_11", "sys-ricc-platform", new Object[0]));
                        detailErrorMsg.append(System.lineSeparator());
                    }else{
                        detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错","MetaDataDeployHandler_11", "sys-ricc-platform", new Object[0]));
                    }
                    String exceptionMsg = String.format(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错，错误详情：%s", "MetaDataDeployHandler_12", "sys-ricc-platform",new Object[0]),exception.getMessage());
                    detailErrorLogInfo.append(exceptionMsg);
                    detailErrorLogInfo.append(System.lineSeparator());
                }
                // A failed or empty lookup adds no bill type node, since the list stays empty on
                // exception.
                if(billTypeList != null && !billTypeList.isEmpty()){
                    TreeNode billFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(billFirMenu);
                    for(Map<String, Object>billType : billTypeList){
                        String billTypeNodeId = billType.get("id")+"#bt";
                        String billTypeNodeText = billType.get("name").toString();
                        TreeNode billSecMenu = new TreeNode(firNodeId, billTypeNodeId, billTypeNodeText);
                        billFirMenu.addChild(billSecMenu);
                    }
                }
            }

            // Code rules use the same app id set and failure handling as bill types, with leaf ids
            // codeRuleId + "#cr".
            if(CODERULE_NUM.equals(firNumber)){
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath,bizAppId);
                List<CodeRuleInfo> codeRules = Collections.emptyList();
                try{
                    codeRules =CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    logger.error("CodeRuleServiceHelper.getAllCodeRuleByAppId出错", exception);
                    // When earlier messages exist, a variant beginning with a separator and taking
                    // the line separator as argument is used so messages stay apart.
                    if(StringUtils.isNotBlank(detailErrorMsg)){
                        detailErrorMsg.append(ResManager.loadKDString("；编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错%s",
                                "MetaDataDeployHandler_13", "sys-ricc-platform", new Object[]{System.lineSeparator()}));
                    }else{
                        detailErrorMsg.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错",
                                "MetaDataDeployHandler_14", "sys-ricc-platform", new Object[0]));
                    }
                    detailErrorLogInfo.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错，错误详情：%1$s%2$s",
                            "MetaDataDeployHandler_15", "sys-ricc-platform", new Object[]{exception.getMessage(),System.lineSeparator()}));

                }
                if(codeRules != null&& !codeRules.isEmpty()){
                    TreeNode codeFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(codeFirMenu);
                    for(CodeRuleInfo codeRule : codeRules){
                        String codeRuleNodeId = codeRule.getId()+"#cr";
                        TreeNode codesecMenu = new TreeNode(firNodeId,codeRuleNodeId,codeRule.getName());
                        codeFirMenu.addChild(codesecMenu);
                    }
                }
            }

            // Pages come from form-to-function-group links stored for the app; the first-level
            // node is added only if at least one link exists.
            if(PAGE_NUM.equals(firNumber)){
                    QFilter appFilter = new QFilter(BIZAPP, "=", bizAppId);
                    QFilter[] pageFilters = {appFilter};
                    boolean pageExist = QueryServiceHelper.exists(BOS_DEVPORTAL_UNITRELFORM,pageFilters);
                    // Skips the rest of this definition's handling and moves to the next
                    // definition.
                    if(!pageExist) continue;
                    TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(pageFirMenu);
                    List<String> formIds = new ArrayList<>();
                    List<String> formAndUnitIds = new ArrayList<>();
                    Map<Object, DynamicObject> unitreForms =BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_UNITRELFORM, "bizunit,form", pageFilters);
                    // Encodes each link as "formId≌unitId" because one form id can be linked to
                    // several groups, which a map keyed by form id could not hold.
                    unitreForms.forEach((unitreKey,unitreVal)->{
                        String formId = unitreVal.getString("form");
                        String bizUnitId1 = unitreVal.getString("bizunit");
                        formIds.add(formId);
                        String formAndUnitId = formId + "≌" + bizUnitId1;
                        formAndUnitIds.add(formAndUnitId);
                    });
                    // One batch load of the form metadata for all linked forms gives each form's
                    // name and number.
                    QFilter[] metaFilters  =  {new QFilter("id", "in", formIds)};
                    Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache( "bos_formmeta","id,name,number", metaFilters);
                    List<String> formInfos = new ArrayList<>();
                    // Joins every loaded form with each of its links into
                    // "unitId≌formId≌name≌number", so a form linked to two groups yields two
                    // entries.
                    fromMetaResult.forEach((metaKey,metaValue)->{
                        formAndUnitIds.forEach(form ->{
                            String[] formAndUnitInfo = form.split("≌");
                            // Pairs that do not split into exactly two parts are dropped.
                            if(formAndUnitInfo.length ==2){
                                String formId =formAndUnitInfo[0];
                                if(formId.equals(metaKey)){
                                    String unitId =formAndUnitInfo[1];
                                    String formName =metaValue.getLocaleString("name").getLocaleValue();
                                    String formNum = metaValue.getString("number");
                                    String formInfo = unitId+"≌"+formId+"≌"+formName+"≌"+formNum;
                                    formInfos.add(formInfo);
                                }
                            }
                        });
                    });
                    // Each function packet of the app becomes a group node only when at least one
                    // page belongs to it; pages with no matching packet are not shown.
                    List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                    for (AppFunctionPacketElement functionElement : functionElements) {
                        String nodeId = functionElement.getId();
                        String text = (String) functionElement.getName().getDefaultItem();
                        boolean unitFlag = true;
                        TreeNode pageSecMenu = new TreeNode();
                        for(String formInfo :formInfos){
                            String bizUnitId = formInfo.split("≌")[0];
                            String bizFormId = formInfo.split("≌")[1];
                            String bizFormName = formInfo.split("≌")[2];
                            String bizFormNum = formInfo.split("≌")[3];
                            // A null localized name turns into the text "null" when joined above,
                            // so this detects a missing name and reads it from the form metadata
                            // instead.
                            if(bizFormName ==null || "null".equals(bizFormName)){
                                    AbstractMetadata abstractMetadata =  MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                                    if(abstractMetadata instanceof FormMetadata){
                                        FormMetadata metadata = (FormMetadata)abstractMetadata;
                                        bizFormName = metadata.getName().getLocaleValue();
                                    }
                            }

                                // The group node is created on the first page of this packet with
                                // id unitId#secpage, the form that getSelectedAppList and
                                // chooseNode expect.
                                if (bizUnitId.equals(nodeId)) {
                                    if (unitFlag) {
                                        pageSecMenu = new TreeNode(firNodeId, nodeId + SECPAGE, text);
                                        pageFirMenu.addChild(pageSecMenu);
                                        unitFlag = false;
                                    }
                                    String pageNodeParentId = nodeId + SECPAGE;
                                    String pageNodeId = bizFormId + PAGE;
                                    // Leaf id is appId#formId_page and its text is "name-number",
                                    // e.g. "A1#F9_page" shown as "Order-sal_order".
                                    TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + '#' + pageNodeId, bizFormName +'-'+bizFormNum);
                                    pageSecMenu.addChild(pageThiMenu);
                                }
                            }
                    }
            }

            // Scripts are loaded for the app, ordered by script number, and grouped by function
            // packet like pages.
            if(SCRIPT_NUM.equals(firNumber)){
                QFilter appFilter = new QFilter(BIZAPPID, "=", bizAppId);
                QFilter[] scriptFiltersExist = {appFilter};
                boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript",scriptFiltersExist);
               // Without scripts for the app no script node is added.
               if(!scriptExist) continue;
               String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
               String  scriptOrderBy = "txt_scriptnumber";
               // Ordering by script number keeps leaves sorted by number within each group.
               Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",scriptFields,scriptFiltersExist, scriptOrderBy);
               TreeNode scriptFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
               treeNodeList.add(scriptFirMenu);
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                // Here the first-level node already exists, so it stays even if no script matches
                // any packet.
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    String text = (String) functionElement.getName().getDefaultItem();
                    if(!scriptInfos.isEmpty()){
                        boolean scriptFlag =true;
                        TreeNode scriptSecMenu = new TreeNode();
                        for (Map.Entry<Object, DynamicObject> entry: scriptInfos.entrySet()){
                            DynamicObject scriptInfo = entry.getValue();
                            String bizScriptUnitId = scriptInfo.getString("bizunitid");
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                            // A script joins a group when its business unit id equals the packet
                            // id; the group node unitId#secscript is created on its first script.
                            if (bizScriptUnitId.equals(nodeId)) {
                                if (scriptFlag) {
                                    scriptSecMenu = new TreeNode(firNodeId, nodeId + SECSCRIPT, text);
                                    scriptFirMenu.addChild(scriptSecMenu);
                                    scriptFlag = false;
                                }
                                String scriptNodeParentId = nodeId + SECSCRIPT;
                                String scriptNodeId = bizScriptId + SCRIPT;
                                TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId, bizAppId + '#' + scriptNodeId, bizScriptName+"-"+ bizScriptNum);
                                scriptSecMenu.addChild(scriptThiMenu);
                            }
                        }
                    }
                }
           }

            // Workbench schemes are grouped under a "default scheme" node (type "1") and a
            // "personal scheme" node (type "3").
            if(WORKBENCH_NUM.equals(firNumber)){
                QFilter qApp = null;
                // For dev type "2" the schemes are read from the master app's id, while the node
                // ids still use this app's id.
                if("2".equals(appType)){
                    qApp = new QFilter("bizapp","=", masterAppId);
                }else{
                    qApp = new QFilter("bizapp", "=", bizAppId);
                }
                QFilter[] filters = {qApp};
                String selectFields = "id,number,name,schemetype";
                // Sorting by scheme type puts all type "1" schemes before type "3", which the
                // shared group variable below relies on: it is switched to the personal group only
                // once, after the default leaves are done.
                DynamicObject[] protalSchemaObjects = BusinessDataServiceHelper.load("portal_scheme",selectFields,filters,"schemetype");
                if(protalSchemaObjects != null && protalSchemaObjects.length > 0){
                    TreeNode workBenchFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(workBenchFirMenu);
                    boolean sysWorkBench = true;
                    boolean personalWorkBench = true;
                    TreeNode workBenchSecMenu = new TreeNode();
                    for (DynamicObject protalSchemaObject : protalSchemaObjects) {
                        String pageSchemeKey = protalSchemaObject.getString("id");
                        String pageSchemeName = protalSchemaObject.getLocaleString("name").getLocaleValue();
                        String pageSchemeType = protalSchemaObject.getString("schemetype");
                        // Group ids workbench#sysmenu#appId and workbench#permenu#appId match the
                        // prefixes getSelectedAppList and getWorkBenchTreeNode test; leaves get id
                        // schemeId + "#bench".
                        if ("1".equals(pageSchemeType)) {
                            if (sysWorkBench){
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#sysmenu#" + bizAppId,
                                        ResManager.loadKDString("默认方案", "MetaDataDeployHandler_7", "sys-ricc-platform",new Object[0]));
                                workBenchFirMenu.addChild(workBenchSecMenu);
                                sysWorkBench = false;
                            }
                            TreeNode workBenchThirMenu = new TreeNode("workbench#sysmenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);
                        } else if ("3".equals(pageSchemeType)) {
                            if(personalWorkBench){
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#permenu#" + bizAppId,
                                        ResManager.loadKDString("个性方案", "MetaDataDeployHandler_8", "sys-ricc-platform",new Object[0]));
                                workBenchFirMenu.addChild(workBenchSecMenu);
                                personalWorkBench = false;
                            }
                            TreeNode workBenchThirMenu = new TreeNode("workbench#permenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);
                        }
                    }
                }
            }
        }
        return treeNodeList;
    }

    /***
     * 元数据部署一级树的text值
     */
    public  static String getFirstNodeText(String appName,String appNumber ,String industryName){
        // Label of an app root, e.g. name "Sales", number "sal", industry "Retail" gives
        // "【Sales-sal(Retail)】" followed by the localized "metadata" text; a blank industry drops
        // the parenthesised part.
        StringBuilder firNodeText = new StringBuilder("【");
        firNodeText.append(appName);
        firNodeText.append('-');
        firNodeText.append(appNumber);
        if(StringUtils.isNotBlank(industryName)){
            firNodeText.append('(');
            firNodeText.append(industryName);
            firNodeText.append(')');
        }
        firNodeText.append('】');
        firNodeText.append(ResManager.loadKDString("元数据", "MetaDataDeployHandler_16", "sys-ricc-platform", new Object[0]));
        return firNodeText.toString();
    }
}
