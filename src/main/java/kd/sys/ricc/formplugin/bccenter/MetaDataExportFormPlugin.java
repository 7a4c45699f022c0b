/*
 * Drives a multi-step metadata export wizard. The left tree lists the current developer's deployed
 * apps whose isv is not KINGDEE, grouped under their cloud, and each app's children are loaded
 * only when its node is expanded. Checked nodes move to the right tree. The selection lives
 * entirely in the page cache, under the selectappids list, the configDataNodes JSON and one entry
 * per app. Tab steps then collect SQL and source uploads as sqlentryentity rows. The last step
 * creates or picks a data packet and exports the selected apps' metadata into it, in the
 * background for more than five apps and inline otherwise. The inline export can also push to a
 * remote code repository whose login name is kept encrypted in the page cache and in browser local
 * storage.
 */
package kd.sys.ricc.formplugin.bccenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.metadata.MetaDataCloudTransHelper;
import kd.sys.ricc.business.metadata.MetaDataDeployHandler;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Registers itself as click and query listener on both trees and as click listener on buttons,
 * toolbars and two vectors. Besides constants, its only field is the config log, so every piece of
 * selection state that must survive between requests is written to the page cache as JSON.
 */
public class MetaDataExportFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, UploadListener, TreeNodeQueryListener {
    /**
     * 左侧树组键名
     */
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * 右侧树组键名
     */
    private static final String TREE_VIEW_SELECT = "treeviewselect";
    /**
     * 元数据详细错误信息缓存键
     */
    private static final String DETAIL_ERROR_INFO_CACHE = "detailerrorinfo";

    /**
     * Entity of development apps: loaded for the left tree, and its primary keys are passed to
     * MetaDataDeployHandler to resolve which selected nodes are apps.
     */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Page-cache key for the JSON list of selected app ids. It is written by newGetRightNodesList,
     * deleteNode, deleteSqlEntry and the upload and sequence callbacks, and read before any SQL
     * upload, install ordering, packaging or commit.
     */
    private static final String SELECTAPPIDS_CACHE = "selectappids";
    /**
     * Key of the SQL file entry grid. Once it holds any row, deleteNode refuses to remove apps
     * from the right tree.
     */
    private static final String SQLENTRYENTITY = "sqlentryentity";
    public static final String ADDAPPMETA = "addappmeta";
    /**
     * isv value excluded twice: in every app query filter and again per row in initAppMeta, where
     * rows carrying it are reported instead of shown.
     */
    public static final String KINGDEE = "kingdee";
    public static final String BTN_ADDNODE = "btn_addnode";
    public static final String BTN_DELNODE = "btn_delnode";
    public static final String NEXTSTEP = "nextstep";
    public static final String BEFORESTEP = "beforestep";
    public static final String ROOTNODE = "rootnode";
    public static final String UPLOADTAB = "uploadtab";
    public static final String TABPANEL = "tabpanel";
    /**
     * Page-cache key for the JSON of the empty left root built in afterCreateNewData.
     * updateLeftTreeNode deserializes a fresh copy each time, so every search rebuilds the tree
     * from an empty root.
     */
    private static final String LEFT_ROOT = "leftroot";
    private static final String APP_SEQ_BUTTON = "appseqbutton";
    /**
     * Button keys saved as button_key by openAddPacketForm. Only META_CONFIRM_COMPARE makes a
     * successful export open the metadata compare page afterwards.
     */
    private static final String META_CONFIRM = "metaconfirm";
    private static final String META_CONFIRM_COMPARE = "packageandcompare";
    private static final String ATTACHMENT_CONFIRM = "attachmentconfirm";


    /**
     * Used only by the inline export path: preWriteLog before the export and afterWriteLog, via
     * addLog, after it.
     */
    private final ConfigLog configLog = new ConfigLogImpl();

    /**
     * sql资源类型
     */
    protected static final String DBSCHEMA = "dbschema";
    /**
     * Paired with DBSCHEMA: sent to the upload form as uploadsourcetype and compared with the
     * returned sourcetype to choose the row's type label.
     */
    protected static final String PREINSDATA = "preinsdata";

    /**
     * 获取请选择元数据列表的提示信息
     */
    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。", "MetaDataExportFormPlugin_0", "sys-ricc-platform", new Object[0]);
    }

    /**
     * Two gates run in order: the metadata-packet system parameter, then the page permission. The
     * first gate returns early, so at most one cancel message is set.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!SysParaUtil.canMetaPacket()) {
            e.setCancelMessage(ResManager.loadKDString("当前配置管控模式不能访问该界面，如要访问，请联系管理员在实施配置中心【基础设置】->【参数设置】修改配置管控模式，打开支持元数据打包开关。",
                    "MetaDataExportFormPlugin_1", "sys-ricc-platform", new Object[0]));
            e.setCancel(true);
            return;
        }
        /**
         * 权限校验
         */
        boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。", "MetaDataExportFormPlugin_2", "sys-ricc-platform", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both trees share this plugin as listener, so queryTreeNodeChildren receives expansions
        // from either tree and tells them apart only by its source control.
        TreeView tree = this.getView().getControl(TREE_VIEW_AP);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        TreeView selectTree = this.getView().getControl(TREE_VIEW_SELECT);
        selectTree.addTreeNodeClickListener(this);
        selectTree.addTreeNodeQueryListener(this);
        this.addClickListeners(BTN_ADDNODE, BTN_DELNODE, NEXTSTEP, "nextsource", "nextinfo",
                BEFORESTEP, "beforesql", "beforesource", "attachmentconfirm", "sourceconfirm",
                "infoconfirm", ADDAPPMETA, "appseqbutton");
        String[] sqlToolbars = {"sqltoolbarap", "sourcetoolbarap", "sqlappid", "toolbarap"};
        this.addItemClickListeners(sqlToolbars);
        Search searchleftap = this.getControl("searchleftap");
        // Pressing enter with empty search text reloads the full, unfiltered app list by passing
        // null.
        searchleftap.addEnterListener(event -> {
            String text = event.getText();
            if (StringUtils.isNotEmpty(text)) {
                this.initAppMeta(text);
            } else {
                this.initAppMeta(null);
            }
        });

        //版本管理监听
        Vector switchVector = this.getControl("switch");
        // Clicks on these two vectors reach click, which maps switch to the repository login form
        // and logout to logOut.
        switchVector.addClickListener(this);
        Vector logoutVector = this.getControl("logout");
        logoutVector.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both roots are serialized to the page cache. Only the right root is added to its tree
        // here; the left root is added by updateLeftTreeNode, which initAppMeta always reaches.
        TreeNode leftRoot = this.renderNewTreeRoot("left");
        this.getPageCache().put(LEFT_ROOT, SerializationUtils.toJsonString(leftRoot));
        TreeNode rightRoot = this.renderNewTreeRoot("right");
        this.getPageCache().put("rightroot", SerializationUtils.toJsonString(rightRoot));
        TreeView rightTree = this.getView().getControl(TREE_VIEW_SELECT);
        rightTree.addNode(rightRoot);
        this.initAppMeta(null);

        //读取本地缓存中的代码仓账号，结果在clientCallBack中返回
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        long currUserId = RequestContext.get().getCurrUserId();
        clientViewProxy.getClientLocalStorage("ricc_gitmsg_" + currUserId);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        // Ignores callbacks for other keys. The stored value is cached only when non-empty, so
        // after logOut wrote an empty string the cache stays unset and commitmeta asks the user to
        // log in.
        if (key.equals(e.getName())) {
            Map<String, String> param = e.getParam();
            if (param.containsKey("actonResult")) {
                String encryptUserName = param.get("actonResult");
                if (StringUtils.isNotEmpty(encryptUserName)) {
                    this.getPageCache().put(key, encryptUserName);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change of the change set is read. Setting ispush to true loads repository
        // info into the view; setting it false does nothing here.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("ispush".equals(key)) {
            if ((Boolean) newValue) {
                MetaDataCloudTransHelper.initGitInfo(this.getView());
            }
        }
    }

    /**
     * Both roots get id rootnode with an empty parent id. deleteNode and queryTreeNodeChildren
     * rely on that id; any type other than left or right yields an empty caption.
     */
    private TreeNode renderNewTreeRoot(String type) {
        String text = "";
        if ("left".equals(type)) {
            text = ResManager.loadKDString("云元数据", "MetaDataExportFormPlugin_3", "sys-ricc-platform", new Object[0]);
        } else if ("right".equals(type)) {
            text = ResManager.loadKDString("已选元数据", "MetaDataExportFormPlugin_4", "sys-ricc-platform", new Object[0]);
        }
        TreeNode root = new TreeNode("", "rootnode", text);
        root.setIsOpened(true);
        return root;
    }

    /**
     * 初始化树组
     */
    private void initAppMeta(String searchText) {
        // With search text, appFilter becomes an OR of up to three alternatives. Apps match by
        // name or number; apps own an entity metadata whose name or number matches; or apps belong
        // to a cloud whose name or number matches. Each alternative repeats the isv, non-KINGDEE
        // and deploystatus conditions. Without search text, only those three conditions apply.
        String sourceIsv = ISVServiceHelper.getISVInfo().getId();
        /**
         * 应用-预设查询条件
         */
        QFilter appFilter = null;
        /**
         * 应用-非金蝶
         */
        QFilter kingdeeIsv = new QFilter("isv", "!=", KINGDEE);
        if (StringUtils.isNotEmpty(searchText)) {
            QFilter searchFilter = new QFilter("name", "ftlike", searchText).or(new QFilter("number", "ftlike", searchText));
            appFilter = new QFilter("isv", "=", sourceIsv).and(searchFilter).and(kingdeeIsv).and("deploystatus", "=", "2");
            QFilter qFilter = new QFilter("number", "ftlike", searchText).or(new QFilter("name", "ftlike", searchText));
            /**
             * 实体元数据
             */
            DynamicObject[] meteDataArr = BusinessDataServiceHelper.load("bos_entitymeta", "id,name,number,bizapp", qFilter.toArray());
            // Entity metadata with no bizapp is dropped, so a match on such an entity adds no app.
            // When no entity matches, this alternative is skipped entirely.
            if (meteDataArr.length > 0) {
                Set<String> appSet = Arrays.stream(meteDataArr).filter(Objects::nonNull).map(meta -> {
                    DynamicObject dynamicObject = meta.getDynamicObject("bizapp");
                    if (dynamicObject != null) {
                        return dynamicObject.getString("id");
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
                // Example: searching "order" where app A's name matches and app B owns an entity
                // named "order bill" gives a filter matching both A and B, each still limited to
                // this developer and deploystatus "2".
                appFilter = appFilter.or(new QFilter("isv", "=", sourceIsv).and(new QFilter("id", "in", appSet)).and(kingdeeIsv).and("deploystatus", "=", "2"));
            }
            DynamicObject[] cloudDataArr = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name,number", qFilter.toArray());
            if (cloudDataArr.length > 0) {
                Set<Object> cloudIdSet = Arrays.stream(cloudDataArr).filter(Objects::nonNull).map(cloud -> cloud.get("id")).collect(Collectors.toSet());
                appFilter = appFilter.or(new QFilter("isv", "=", sourceIsv).and(new QFilter("bizcloud", "in", cloudIdSet)).and(kingdeeIsv).and("deploystatus", "=", "2"));
            }
        } else {
            //查询当前开发商下所有已部署的非金蝶应用
            appFilter = new QFilter("isv", "=", sourceIsv).and(kingdeeIsv).and("deploystatus", "=", "2");
        }
        DynamicObject[] appInfo = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
                "id,isv,number,name,bizcloud,industry", new QFilter[]{appFilter});
        // With no apps, the left tree is reset to its empty root. The "nothing to export" message
        // appears only on the unfiltered load, so a search with no hits just shows an empty tree.
        if (appInfo.length <= 0) {
            this.updateLeftTreeNode(Collections.emptyList());
            if (StringUtils.isEmpty(searchText)) {
                this.getView().showMessage(ResManager.loadKDString("不存在可以导出的二开应用和拓展应用，请先去开发平台创建二开应用。",
                        "MetaDataExportFormPlugin_5", "sys-ricc-platform", new Object[0]));
            }
            return;
        }

        // One cloud id per app, duplicates included. The single batch load below returns each
        // cloud once, so the id-keyed map is built without key clashes.
        List<String> bizCloudIdList = Arrays.stream(appInfo)
                .map(app -> app.getDynamicObject("bizcloud"))
                .map(cloud -> cloud.getString("id"))
                .collect(Collectors.toList());
        DynamicObject[] cloudsInfo = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,isv,number,name,industry", new QFilter[]{new QFilter("id", "in", bizCloudIdList)});
        Map<String, DynamicObject> cloudsInfoMap = Arrays.stream(cloudsInfo).collect(Collectors.toMap(cloud -> cloud.getString("id"), Function.identity()));
        StringBuilder appNames = new StringBuilder();
        List<TreeNode> nodeList = new ArrayList<>(appInfo.length);
        // Holds one node per cloud so apps of the same cloud share a parent. nodeList holds only
        // cloud nodes, in order of first appearance. Example: apps A in C1, B in C2, D in C1 give
        // [C1{A, D}, C2{B}].
        Map<String, TreeNode> cloudNodes = new HashMap<>(4);
        for (int i = 0; i < appInfo.length; i++) {
            String appId = appInfo[i].getString("id");
            String appNumber = appInfo[i].getString("number");
            String appName = appInfo[i].getLocaleString("name").getLocaleValue();
            String appIsv = appInfo[i].getString("isv");
            // 只允许显示本开发商和非金蝶应用
            if (sourceIsv.equals(appIsv) && !KINGDEE.equalsIgnoreCase(appIsv)) {
                //云
                DynamicObject bizCloud = appInfo[i].getDynamicObject("bizcloud");
                String cloudId = bizCloud.getString("id");
                String cloudName = bizCloud.getString("name");
                String cloudNumber = bizCloud.getString("number");
                // The cloud's industry comes from the separately loaded cloud record, while the
                // cloud name and number come from the app's bizcloud reference.
                DynamicObject cloudIndustry = cloudsInfoMap.get(cloudId).getDynamicObject("industry");
                String cloudIndustryName = this.getIndustryName(cloudIndustry);
                if (!cloudNodes.containsKey(cloudId)) {
                    String cloudNodeText = MetaDataDeployHandler.getFirstNodeText(cloudName, cloudNumber, cloudIndustryName);
                    TreeNode cloudNode = new TreeNode("rootnode", cloudId, cloudNodeText, true);
                    nodeList.add(cloudNode);
                    cloudNodes.put(cloudId, cloudNode);
                }
                //应用
                DynamicObject appIndustry = appInfo[i].getDynamicObject("industry");
                String appIndustryName = this.getIndustryName(appIndustry);
                String appNodeText = MetaDataDeployHandler.getFirstNodeText(appName, appNumber, appIndustryName);
                TreeNode appNode = new TreeNode(cloudId, appId, appNodeText, true);
                cloudNodes.get(cloudId).addChild(appNode);
            } else {
                appNames.append(" , ");
                appNames.append('\u3010');
                appNames.append(appName);
                appNames.append('\u3011');
            }
        }
        this.updateLeftTreeNode(nodeList);
        // The tip lists every skipped app. It is shown after the tree update, so the allowed apps
        // are still displayed.
        if (StringUtils.isNotBlank(appNames)) {
            String notificationBuilder = String
                    .format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s", "MetaDataExportFormPlugin_6", "sys-ricc-platform", new Object[0]), appNames);
            this.getView().showTipNotification(notificationBuilder);
        }
    }

    /**
     * A null industry yields an empty name, which is passed to getFirstNodeText as the industry
     * part of the node text.
     */
    private String getIndustryName(DynamicObject industry) {
        String industryName = "";
        if (StringUtils.isNotBlank(industry)) {
            industryName = industry.getLocaleString("name").getLocaleValue();
        }
        return industryName;
    }

    /**
     * 更新树组
     */
    private void updateLeftTreeNode(List<TreeNode> nodeList) {
        // Starts from the cached empty root each time, so children added by earlier calls are
        // replaced rather than accumulated.
        TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_ROOT), TreeNode.class);
        leftRoot.addChildren(nodeList);
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        leftTree.addNode(leftRoot);
        leftTree.updateNode(leftRoot);
    }

    /**
     * 展开树节点时加载应用下的子节点
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Serves both trees. The root id is ignored, and any other node id is treated as a bizapp
        // id whose children are built by getOneAppTreeNodes. A null id loads nothing.
        TreeView treeView = (TreeView) e.getSource();
        if (e.getNodeId() != null) {
            String nodeId = e.getNodeId().toString();
            if ("rootnode".equals(nodeId)) {
                return;
            } else {
                List<TreeNode> treeNodeList = this.getOneAppTreeNodes(nodeId);
                treeView.addNodes(treeNodeList);

            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Independent ifs on the control key; each key matches at most one branch. META_CONFIRM
        // and ATTACHMENT_CONFIRM both open the packet form and differ only in the button_key
        // stored.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(BTN_ADDNODE, key)) {
            this.addNode();
        }
        if (StringUtils.equals(BTN_DELNODE, key)) {
            this.deleteNode();
        }
        if (StringUtils.equals(NEXTSTEP, key) || StringUtils.equals("nextsource", key) || StringUtils.equals("nextinfo", key)) {
            this.nextstepMethod(key);
        }
        if (StringUtils.equals(BEFORESTEP, key) || StringUtils.equals("beforesql", key) || StringUtils.equals("beforesource", key)) {
            this.beforeStepMethod(key);
        }
        if (StringUtils.equals(APP_SEQ_BUTTON, key)) {
            this.appSequenceConfirm();
        }
        if (StringUtils.equals(META_CONFIRM, key)) {
            openAddPacketForm(key);
        }
        if (StringUtils.equals(ATTACHMENT_CONFIRM, key)) {
            openAddPacketForm(key);
        }

        if (StringUtils.equals("switch", key)) {
            this.showGitLoginPage();
        }
        if (StringUtils.equals("logout", key)) {
            this.logOut();
        }
    }

    private void showGitLoginPage() {
        // The already encrypted username in the page cache, if any, is handed to the login form as
        // its username param. The login result returns in closedCallBack as gitloginback.
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Object> paramMap = new HashMap<>(1);
        String encryptUserName = pageCache.get(key);
        if (StringUtils.isNotBlank(encryptUserName)) {
            paramMap.put("username", encryptUserName);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this,
                "gitloginback");
        FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_dipperlogin", ShowType.Modal,
                paramMap,
                null,
                null,
                closeCallBack);
        this.getView().showForm(showParameter);
    }


    private void logOut() {
        // Order matters: the distributed cache key is built from the cached encrypted username, so
        // the page-cache entry is removed only after the distributed entry. Example: cluster c1,
        // account a1 and cached name u give the key "c1.a1.git.u".
        Label accountLabel = this.getView().getControl("account");
        Label branchLabel = this.getView().getControl("branch");
        accountLabel.setText("");
        branchLabel.setText("");
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        // 清除本地缓存
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Writes an empty string, which clientCallBack ignores on the next page load, so the login
        // is not restored.
        clientViewProxy.setClientLocalStorage(key, "");
        // 释放分布式缓存
        IPageCache pageCache = this.getView().getPageCache();
        String encryptUserName = pageCache.get(key);
        String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId()
                + ".git." + encryptUserName;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
        cache.remove(distributeKey);
        pageCache.remove(key);
    }

    /**
     * 点击新增节点的方式
     */
    private void addNode() {
        // Needs at least one checked node in the left tree, and then at least one node produced by
        // newGetRightNodesList, before anything is added to the right tree.
        TreeView rightTree = this.getView().getControl(TREE_VIEW_SELECT);
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。",
                    "MetaDataExportFormPlugin_7", "sys-ricc-platform", new Object[0]));
        } else {
            // 获取右侧列表
            List<TreeNode> deployAppList = this.newGetRightNodesList();
            if (deployAppList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。",
                        "MetaDataExportFormPlugin_8", "sys-ricc-platform", new Object[0]));
            } else {
                // Merges into configDataNodes by id. Cached entries come back as maps, those whose
                // id equals a new node's id are dropped, and the new nodes are appended. Example:
                // cached [A, B] plus new [A'] gives [B, A'], so re-adding an app replaces its
                // earlier node.
                String oldConfigNodes = this.getPageCache().get("configDataNodes");
                List<Object> configNodeList = new ArrayList<>(16);
                if (StringUtils.isNotBlank(oldConfigNodes)) {
                    configNodeList.addAll(SerializationUtils.fromJsonString(oldConfigNodes, List.class));
                }
                Set<String> newNodeIds = deployAppList.stream().map(TreeNode::getId).collect(Collectors.toSet());
                configNodeList.removeIf(node -> node instanceof Map && newNodeIds.contains(((Map<?, ?>) node).get("id")));
                configNodeList.addAll(deployAppList);
                this.getPageCache().put("configDataNodes", SerializationUtils.toJsonString(configNodeList));
                rightTree.addNodes(deployAppList);
                rightTree.updateNodes(deployAppList);
            }
        }
    }

    private List<TreeNode> newGetRightNodesList() {
        // Works from the left tree's selected nodes, not its checked ids. The handler resolves
        // them against every bizapp primary key to find app ids and builds the nodes to add.
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(selectNodes);
        List<Object> bizAppIds = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP, null, null, -1);
        List<String> nowSelectAppIdList = metaDataDeployHandler.getSelectedAppList(bizAppIds);
        List<TreeNode> addNodeList = metaDataDeployHandler.getNodeList();
        Map<String, String> treeNodeMap = metaDataDeployHandler.getTreeNodeMap();
        String hasSelectedAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
        List<String> hasSelectedAppList = new ArrayList<>(10);
        if (!StringUtils.isEmpty(hasSelectedAppIds)) {
            hasSelectedAppList = SerializationUtils.fromJsonString(hasSelectedAppIds, List.class);
        }
        // Appends only ids not already present, keeping earlier order. Example: cached [A, B] and
        // new [B, C] give [A, B, C].
        for (String appid : nowSelectAppIdList) {
            if (!hasSelectedAppList.contains(appid)) {
                hasSelectedAppList.add(appid);
            }
        }
        this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(hasSelectedAppList));
        if (!treeNodeMap.isEmpty()) {
            // Each map entry becomes its own page-cache key. deleteNode later reads entries back
            // by app id as TreeNode JSON to prune them.
            this.getPageCache().put(treeNodeMap);
        }

        return addNodeList;
    }

    /**
     * 删除所选节点的方式
     */
    private void deleteNode() {
        // Once SQL rows exist the right tree is frozen, since those rows reference selected apps
        // by sqlappid.
        int sqlRowCount = this.getModel().getEntryRowCount(SQLENTRYENTITY);
        if (sqlRowCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已经上传SQL文件不可以移除元数据应用信息。",
                    "MetaDataExportFormPlugin_9", "sys-ricc-platform", new Object[0]));
            return;
        }
        TreeView selectTree = this.getView().getControl(TREE_VIEW_SELECT);
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。",
                    "MetaDataExportFormPlugin_10", "sys-ricc-platform", new Object[0]));
        } else {
            String selectAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
            List<String> selectAppList = new ArrayList<>();
            if (StringUtils.isNotBlank(selectAppIds)) {
                selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
                if (StringUtils.isNotBlank(ids)) {
                    // For every selected app, all checked ids are pruned from its cached tree and
                    // the tree is written back. If the app id itself is checked, the id leaves the
                    // selection and its cache entry is removed.
                    for (ListIterator<String> listIterator = selectAppList.listIterator(); listIterator.hasNext(); ) {
                        String selectAppId = listIterator.next();
                        String selectAppNode = this.getPageCache().get(selectAppId);
                        TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                        for (String selectTreeNodeId : ids) {
                            selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                        }
                        this.getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
                        if (ids.contains(selectAppId)) {
                            listIterator.remove();
                            this.getPageCache().remove(selectAppId);
                        }
                    }
                }
            }
            // An empty selection removes the key instead of storing an empty list, so the isBlank
            // checks elsewhere treat it as nothing selected.
            if (selectAppList.isEmpty()) {
                this.getPageCache().remove(SELECTAPPIDS_CACHE);
            } else {
                this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectAppList));
            }

            // Apps resolved from the right tree's selected nodes are removed from configDataNodes
            // entirely; entries for other apps are kept unchanged.
            List<Map<String, Object>> selectNodes = selectTree.getTreeState().getSelectedNodes();
            MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(selectNodes);
            List<Object> bizAppIds = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP, null, null, -1);
            List<String> deleteAppIdList = metaDataDeployHandler.getSelectedAppList(bizAppIds);
            String configDataNodes = this.getPageCache().get("configDataNodes");
            List<Map<String, Object>> configDataList = SerializationUtils.fromJsonString(configDataNodes, List.class);
            List<Map<String, Object>> newConfigDataList = new ArrayList<>(16);
            for (Map<String, Object> configDataMap : configDataList) {
                String appId = (String) configDataMap.get("id");
                if (!deleteAppIdList.contains(appId)) {
                    newConfigDataList.add(configDataMap);
                }
            }
            this.getPageCache().put("configDataNodes", SerializationUtils.toJsonString(newConfigDataList));

            // rootnode is taken out of the id list so the right root is never deleted, only
            // unchecked.
            ids.remove(ROOTNODE);
            selectTree.deleteNodes(ids);
            selectTree.uncheckNode(ROOTNODE);
        }
    }

    /**
     * 上传步骤切换
     */
    private void beforeStepMethod(String key) {
        // Steps back along the tab order metatab, uploadtab, sourceupload, packageinfo;
        // nextstepMethod steps forward along the same order.
        Tab tab = this.getView().getControl(TABPANEL);
        if (BEFORESTEP.equals(key)) {
            tab.activeTab("metatab");
        } else if ("beforesql".equals(key)) {
            tab.activeTab(UPLOADTAB);
        } else if ("beforesource".equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * 上传步骤
     */
    private void nextstepMethod(String key) {
        Tab tab = this.getView().getControl(TABPANEL);
        if (NEXTSTEP.equals(key)) {
            tab.activeTab(UPLOADTAB);
        } else if ("nextsource".equals(key)) {
            tab.activeTab("sourceupload");
        } else if ("nextinfo".equals(key)) {
            tab.activeTab("packageinfo");
        }
    }

    /**
     * 打开定义应用安装前后加载顺序的form表单
     */
    private void appSequenceConfirm() {
        // The raw JSON string of selected ids is passed to the order form. Its result, handled as
        // appsequencecallback, replaces the selection with the chosen order.
        String selectAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
        if (StringUtils.isBlank(selectAppIds)) {
            this.getView().showTipNotification(getNeedSelectedAppTip());
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_installseq");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("selectappids", selectAppIds);
            CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }

    }

    /**
     * 点击菜单栏事件
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        // uploaddbsql and uploadpresql open the same upload form and differ only in resource type.
        // Both confirm keys open the packet form, and commitmeta starts the create-and-push path.
        switch (key) {
            //上传SQL资源事件
            case "uploaddbsql":
                this.upLoadResourceMethod(DBSCHEMA);
                break;
            case "uploadpresql":
                this.upLoadResourceMethod(PREINSDATA);
                break;
            case META_CONFIRM:
            case META_CONFIRM_COMPARE:
                openAddPacketForm(key);
                break;
            case "commitmeta":
                // Commit requires a non-empty selection and a cached repository login. Only after
                // both does the confirm box appear, answered in confirmCallBack as commitmetaback.
                if (!this.checkSelectedAppIds()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先添加要提交的元数据。",
                            "MetaDataExportFormPlugin_23", "sys-ricc-platform", new Object[0]));
                    return;
                }
                long currUserId = RequestContext.get().getCurrUserId();
                String gitUsername = this.getPageCache().get("ricc_gitmsg_" + currUserId);
                if (StringUtils.isEmpty(gitUsername)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先登录KingCode账号。", "MetaDataExportFormPlugin_24", "sys-ricc-platform", new Object[0]));
                    return;
                }
                String msg = ResManager
                        .loadKDString("是否将选中元数据打包为传输包并推送至远程代码仓库", "MetaDataExportFormPlugin_19",
                                "sys-ricc-platform", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("commitmetaback", this));
                break;
            default:
                break;
        }
    }


    /**
     * 删除分录前同步已选应用
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs before deleteentry executes, so the grid's selected rows and their sqlappid values
        // can still be read.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        if (kd.bos.dataentity.utils.StringUtils.equals(key, "deleteentry")) {
            this.deleteSqlEntry();
        }
    }

    /**
     * 删除SQL分录时，从已选应用中移除未配置元数据的应用
     */
    private void deleteSqlEntry() {
        // For each selected SQL row, the row's app leaves the selection unless configDataNodes
        // still configures metadata for it. Example: selection [A, B], config has A only, rows of
        // A and B deleted gives [A]. The String cast makes remove use the object overload,
        // removing the first equal id rather than an index.
        String selectAppIdStr = this.getPageCache().get(SELECTAPPIDS_CACHE);
        List<String> selectIdList = SerializationUtils.fromJsonString(selectAppIdStr, List.class);
        String configDataNodes = this.getPageCache().get("configDataNodes");
        List<Map<String, Object>> configDataList = SerializationUtils.fromJsonString(configDataNodes, List.class);
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(configDataList);
        List<Object> bizAppIds = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP, null, null, -1);
        List<String> configAppIdList = metaDataDeployHandler.getSelectedAppList(bizAppIds);
        EntryGrid entryGrid = this.getControl(SQLENTRYENTITY);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        for (int selectedRow : selectedRows) {
            String rowAppId = (String) this.getModel().getValue("sqlappid", selectedRow);
            if (!configAppIdList.contains(rowAppId)) {
                selectIdList.remove(rowAppId);
            }
        }
        this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectIdList));
    }

    /**
     * 打开上传SQL表单的方法
     */
    private void upLoadResourceMethod(String sourceType) {
        // Blocks upload until apps are selected. The form gets the deserialized id list plus the
        // resource type, and returns its files in closedCallBack as uploadcallback.
        String selectedAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
        if (StringUtils.isBlank(selectedAppIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息", "MetaDataExportFormPlugin_11", "sys-ricc-platform", new Object[0]));
        } else {
            List<String> leftAppList = SerializationUtils.fromJsonString(selectedAppIds, List.class);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_uploadinfo_inh");
            // 用于区分是什么类型sql文件
            parameter.setCustomParam("uploadsourcetype", sourceType);
            parameter.setCustomParam("selectappids", leftAppList);
            parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 根据应用id，获取应用下的树组信息
     */
    private List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler();
        // A new handler per call builds the tree nodes for one app. Its detailed error log is
        // appended to the detailerrorinfo page-cache text, with older text kept first, so the log
        // grows across expansions.
        List<TreeNode> treeNodeList = metaDataDeployHandler.getOneAppTreeNodes(bizAppId);
        StringBuilder detailErrorLogInfo = metaDataDeployHandler.getDetailErrorLogInfo();
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            String detailerrorinfoStr = this.getPageCache().get("detailerrorinfo");
            if (detailerrorinfoStr != null) {
                detailErrorLogInfo.insert(0, detailerrorinfoStr);
            }
            detailerrorinfoStr = detailErrorLogInfo.toString();
            this.getPageCache().put("detailerrorinfo", detailerrorinfoStr);
        }
        StringBuilder detailErrorMsg = metaDataDeployHandler.getDetailErrorMsg();
        // The short error message is shown on every expansion that reports incomplete metadata and
        // is not cached.
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("应用元数据不完整。", "MetaDataExportFormPlugin_12", "sys-ricc-platform", new Object[0]), detailErrorMsg.toString(), MessageTypes.Default);
        }
        return treeNodeList;
    }

    private void openAddPacketForm(String key) {
        // Requires a non-empty selection. button_key is stored before the form opens so the later
        // export can tell whether to open the compare page. The chosen packet returns in
        // addPacketClose.
        if (!this.checkSelectedAppIds()) {
            String tips = ResManager.loadKDString("请先添加要打包的元数据。", "MetaDataExportFormPlugin_13", "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }
        this.getPageCache().put("button_key", key);
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("addDataPacketOpenFrom", "openFromMetadata");
        FormShowParameter listShowParameter = ShowParameterUtil.formShowParameter("ricc_fastaddpacket",
                ShowType.Modal, customParams, null, "");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        this.getView().showForm(listShowParameter);
    }


    /**
     * 确认框回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the commit confirm acts. ispush is set first, then a new packet is saved,
        // and the export runs with isPush true, so push results come back as notifications.
        if ("commitmetaback".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // 打包并提交：导出处理按“是否推送”字段决定推送，提交时勾选该字段
            this.getModel().setValue("ispush", Boolean.TRUE);
            ListSelectedRow selectedRow = this.createPacket();
            this.exportMetadataByCloud(selectedRow, true);
        }
    }


    /**
     * 回调方法
     *
     * @see CloseCallBack CloseCallBack
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 就是上传SQL资源消息体。
        if ("uploadcallback".equals(evt.getActionId())) {
            if (evt.getReturnData() != null) {
                Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
                // 接收传递过来的SQL文件信息
                JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");
                String belongAppId = (String) returnInfo.get("belongappid");
                // 文件所属应用加入已选应用
                String selectAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
                List<String> selectAppList;
                if (StringUtils.isBlank(selectAppIds)) {
                    selectAppList = new ArrayList<>(1);
                    selectAppList.add(belongAppId);
                    this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectAppList));
                } else {
                    selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
                    if (!selectAppList.contains(belongAppId)) {
                        selectAppList.add(belongAppId);
                    }
                    this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectAppList));
                }
                String sourceType = (String) returnInfo.get("sourcetype");
                // 填写资源类型名称
                String sourceTypeStr;
                if (StringUtils.equals(sourceType, DBSCHEMA)) {
                    sourceTypeStr = ResManager.loadKDString("建表SQL", "MetaDataExportFormPlugin_14", "sys-ricc-platform", new Object[0]);
                } else {
                    sourceTypeStr = ResManager.loadKDString("预置SQL", "MetaDataExportFormPlugin_15", "sys-ricc-platform", new Object[0]);
                }
                String dataBase = (String) returnInfo.get("database");
                // The app's display name is read from app metadata by id and written to every new
                // row.
                String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName().getLocaleValue();
                if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(DBSCHEMA, sourceType) || kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(PREINSDATA, sourceType)) {
                    // New rows are appended after existing ones: with 2 existing rows and 3 url
                    // objects, values go to rows 2, 3 and 4. Each object's name and url fill one
                    // row's sqlname and urlpath.
                    int sqlRowCount = this.getModel().getEntryRowCount(SQLENTRYENTITY);
                    this.getModel().batchCreateNewEntryRow(SQLENTRYENTITY, urlArr.size());
                    for (int i = 0; i < urlArr.size(); i++) {
                        JSONObject urlInfo = (JSONObject) urlArr.get(i);
                        int limit = i + sqlRowCount;
                        urlInfo.forEach((urlName, url) -> {
                            this.getModel().setValue("sqlname", urlName, limit);
                            this.getModel().setValue("sqlappname", belongAppName, limit);
                            this.getModel().setValue("sqltype", sourceTypeStr, limit);
                            this.getModel().setValue("urlpath", url, limit);
                            this.getModel().setValue("sqlappid", belongAppId, limit);
                            this.getModel().setValue("databasetype", dataBase, limit);
                        });
                    }
                }
            }
        } else if ("appsequencecallback".equals(evt.getActionId())) {
            if (evt.getReturnData() != null) {
                // The returned map's iteration order becomes the new selection order.
                // appsequenceinfo keeps the app numbers in that same order.
                Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
                List<String> appIdList = new ArrayList<>(returnInfo.size());
                List<String> appNumList = new ArrayList<>(returnInfo.size());
                for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                    String bizAppId = entry.getKey();
                    String bizAppNmber = entry.getValue();
                    appIdList.add(bizAppId);
                    appNumList.add(bizAppNmber);
                }
                this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(appIdList));
                this.getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
            }
        } else if ("gitloginback".equals(evt.getActionId())){
            if (evt.getReturnData() != null){
                Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
                String gitUsername = returnInfo.get("username");
                String gitBranch = returnInfo.get("gitbranch");
                IPageCache pageCache = this.getView().getPageCache();
                long currUserId = RequestContext.get().getCurrUserId();
                // The username is encoded before caching, under the same key that commitmeta
                // checks and logOut clears.
                pageCache.put("ricc_gitmsg_" + currUserId, Encrypters.encode(gitUsername));
                Label accountLabel = this.getView().getControl("account");
                Label branchLabel = this.getView().getControl("branch");
                accountLabel.setText(gitUsername);
                branchLabel.setText(gitBranch);
            }
        } else if ("metadataclose".equals(evt.getActionId())) {
            // Background packaging result. The compare page opens only when isSuccess is true, the
            // packet id was cached and the compare button started it. packetid is removed whenever
            // return data exists.
            Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
            if (params != null) {
                String selectedPacketId = (String) this.getPageCache().get("packetid");
                String key = this.getPageCache().get("button_key");
                boolean isNeedOpenForm = StringUtils.equals(key, META_CONFIRM_COMPARE);
                if ((Boolean) params.get("isSuccess") && StringUtils.isNotBlank(selectedPacketId) && isNeedOpenForm) {
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("packetId", Long.valueOf(selectedPacketId));
                    paramMap.put("datatype", "package");
                    FormShowParameter showParameter =
                            ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage,
                                    paramMap, null, null);
                    this.getView().showForm(showParameter);
                }
                this.getPageCache().remove("packetid");
            }
        }
        if ("addPacketClose".equalsIgnoreCase(evt.getActionId())) {
            afterReturnPacketForm(evt);
        }
    }

    private boolean checkSelectedAppIds() {
        // False for a missing, blank, null or empty list; openAddPacketForm and commitmeta use it
        // as their precondition.
        String selectAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
        if (StringUtils.isBlank(selectAppIds)) {
            return false;
        }
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        return selectAppList != null && !selectAppList.isEmpty();
    }

    /**
     * 打包界面返回打包标记
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        // 得到已选择的标记
        Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Null return data, as when the packet form closes without a choice, exports nothing.
        // Otherwise the chosen packet is exported without pushing.
        if (params != null) {
            ListSelectedRow selectedPakcet = (ListSelectedRow) params.get("selectedPacket");
            exportMetadataByCloud(selectedPakcet, false);
        }
    }

    /**
     * 打包并提交
     */
    private void exportMetadataByCloud(ListSelectedRow selectedRow, boolean isPush) {
        String selectAppIds = this.getPageCache().get(SELECTAPPIDS_CACHE);
        if (StringUtils.isBlank(selectAppIds)) {
            this.getView().showTipNotification(getNeedSelectedAppTip());
            return;
        }
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        if (selectAppList != null && !selectAppList.isEmpty()) {
            // 选中的应用个数，超过5时候走后台；否则，走前台。
            if (selectAppList.size() > 5) {
                this.getPageCache().put("packetid", String.valueOf(selectedRow.getPrimaryKeyValue()));
                // Only one background packaging task may run at a time. A running task only shows
                // a tip and opens nothing.
                if (TaskSerailHelper.taskExist("ricc_metadata_packet_task")) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("已经有任务在执行元数据打包了，请等待任务执行结束之后再发起",
                                    "MetaDataExportFormPlugin_16", "sys-ricc-platform", new Object[0]));
                } else {
                    Map<String, Object> allParam = new HashMap<>();
                    // The whole page cache is passed as custParam, so the background task receives
                    // the selection, configDataNodes, button_key and per-app entries.
                    allParam.put("custParam", this.getPageCache().getAll());
                    allParam.put("formId", "ricc_metadata_export");
                    allParam.put("parentPageId", this.getView().getPageId());
                    allParam.put("selectedPacket", selectedRow);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ricc_addpacketprogress");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager
                            .loadKDString("元数据添加到传输包", "MetaDataExportFormPlugin_17", "sys-ricc-platform", new Object[0]));
                    formShowParameter.setCustomParams(allParam);
                    Set<String> taskKeySet = new HashSet<>();
                    taskKeySet.add("ricc_metadata_packet_task");
                    formShowParameter.setCustomParam("ricconcekey", taskKeySet);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "metadataclose"));
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // Log arguments are passed as given; addLog closes the entry after the export with
                // its end time and counts.
                this.configLog.preWriteLog("3", "0", (Long) selectedRow.getPrimaryKeyValue(), 0L, "", null);
                MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(this.getView(), null);
                LogRecorder message = new LogRecorder();
                String gitResult = "";
                // If the export throws, gitResult stays empty. The finally block therefore deletes
                // the packet before the catch's return completes, and the error text is shown and
                // logged.
                try {
                    gitResult = metaDataExportHandler.exportMetadataByCloud(selectedRow, selectAppList);
                    message.setEndTime(System.currentTimeMillis());
                    this.addLog(selectAppList.size(), message);
                } catch (Exception e) {
                    message.append(CommonUtil.getExceptionDetailInfo(e), e);
                    this.getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
                    message.setEndTime(System.currentTimeMillis());
                    this.addLog(selectAppList.size(), message);
                    return;
                } finally {
                    // Any result not containing "success" deletes the packet, so a failed inline
                    // export leaves no empty packet behind.
                    if (!gitResult.contains("success")) {
                        QFilter filter = new QFilter("id", "=", selectedRow.getPrimaryKeyValue());
                        DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
                    }
                }
                String key = this.getPageCache().get("button_key");
                boolean isNeedOpenForm = StringUtils.equals(key, META_CONFIRM_COMPARE);
                // Success for a push needs the exact result "success"; any other text is shown as
                // the error. Without push, the compare page or a success tip follows, depending on
                // button_key.
                if (isPush && "success".equals(gitResult)) {
                    String number = selectedRow.getNumber();
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("打包并提交代码仓成功，构建传输包编码为%s",
                                    "MetaDataExportFormPlugin_22", "sys-ricc-platform", new Object[]{number}),
                                    7000);
                } else if (isPush) {
                    this.getView().showErrorNotification(gitResult);
                } else if (isNeedOpenForm) {
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("packetId", selectedRow.getPrimaryKeyValue());
                    paramMap.put("datatype", "package");
                    FormShowParameter showParameter =
                            ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage,
                                    paramMap, null, null);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("添加到传输包成功。", "MetaDataExportFormPlugin_18", "sys-ricc-platform", new Object[0]),
                            7000);
                }
            }
        } else {
            this.getView().showTipNotification(getNeedSelectedAppTip());
        }
    }

    private void addLog(int total, AbstractLogRecord logRecord) {
        // All-or-nothing count: with no message text every app counts as a success, otherwise
        // success is zero. Example: total 4 with an error message logs 4 and 0.
        int successCount = 0;
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        this.configLog.afterWriteLog(total, successCount, logRecord);
    }

    /**
     * 保存数据包
     */
    private ListSelectedRow createPacket() {
        ListSelectedRow selectPacket = new ListSelectedRow();
        // The name is the localized label plus an eight-digit month, day, hour and minute stamp,
        // so packets made in the same minute share a name.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
        String timestamp = sdf.format(new Date());
        String name = ResManager.loadKDString("元数据打包", "MetaDataExportFormPlugin_20", "sys-ricc-platform", new Object[0]);
        String packetName = String.format("%1$s-%2$s", name, timestamp);
        //目标DataEntity
        DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        // The id is generated and set before the code rule runs, so the returned row and the saved
        // packet share it.
        long packetId = DB.genLongId("ricc_datapacket");
        newPacket.set("id", packetId);
        //状态
        newPacket.set("status", "A");
        //创建人
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        //创建时间
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        //启用状态
        newPacket.set("enable", "1");
        //传输包类型
        newPacket.set("packettype", DataPacketTypeEnum.METADATA.getVal());
        //传输包名称
        newPacket.set("name", packetName);
        //传输包编码
        String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", readNumber);
        //增加传输包数据来源
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        //传输包锁定状态 不锁定
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        String configDataNodes = this.getPageCache().get("configDataNodes");
        // The current configDataNodes JSON is stored on the packet as committree_tag, recording
        // which metadata nodes it covers.
        newPacket.set("committree_tag", configDataNodes);
        try {
            //保存传输包
            SaveServiceHelper.save(new DynamicObject[]{newPacket});
        } catch (Exception e) {
            // Save failures are rethrown as RiccBizException with the cause. Callers get a row
            // only after a successful save, carrying name, number and id for the export.
            throw new RiccBizException(ResManager.loadKDString("创建传输包时出现异常，保存失败：",
                    "MetaDataExportFormPlugin_21", "sys-ricc-platform", new Object[0]), e);
        }
        selectPacket.setName(packetName);
        selectPacket.setNumber(readNumber);
        selectPacket.setPrimaryKeyValue(packetId);
        return selectPacket;
    }


}
