/*
 * Shows a data packet's published commit. When new data is created, it asks the client for the
 * current user's stored Git entry. It then loads the packet named by the "packetId" custom
 * parameter, copies its number, commit id, status and detail into the model, builds the commit
 * tree and sets the wizard step from the commit status. The stored entry arrives through
 * clientCallBack under the same per-user key. That method either caches the value and lets
 * MetaDataCloudTransHelper fill in the Git info, or clears the account and branch labels. Tree
 * nodes other than the root load their children on demand through MetaDataDeployHandler.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.metadata.MetaDataCloudTransHelper;
import kd.sys.ricc.business.metadata.MetaDataDeployHandler;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>
 * 云桥版本发布界面
 *
 */
public class CloudManageFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the same tree control that createTree fills.
        TreeView treeView = this.getControl("treeviewap1");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
    }

    /**
     * 创建表格数据后，新增产生额外的初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 填充账号和分支
        long currUserId = RequestContext.get().getCurrUserId();
        // This key format matches the one GitLoginFormPlugin.saveParameter writes to local
        // storage. For example, user 1001 gives "ricc_gitmsg_1001".
        String key = "ricc_gitmsg_" + currUserId;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The stored value is not returned here. The read is sent to the client, and
        // clientCallBack handles the answer under the same key.
        clientViewProxy.getClientLocalStorage(key);

        Object packetId = this.getView().getFormShowParameter().getCustomParam("packetId");
        // Without a packetId, only the Git lookup runs and the rest of the form stays empty.
        if (packetId != null) {
            QFilter filter = new QFilter("id", "=", packetId);
            // 获取已选结果集信息
            DynamicObject packet = BusinessDataServiceHelper.loadSingle("ricc_datapacket",
                    "number,commitid,commitstatus, commitdetail_tag, committree_tag",
                    filter.toArray());
            String packetNumber = packet.getString("number");
            String commitId = packet.getString("commitid");
            String commitStatus = packet.getString("commitstatus");
            String commitDetail = packet.getString("commitdetail_tag");
            String commitTree = packet.getString("committree_tag");

            this.getModel().setValue("number", packetNumber);
            this.getModel().setValue("commitid", commitId);
            this.getModel().setValue("commitstatus", commitStatus);
            this.getModel().setValue("commitdetail", commitDetail);

            createTree(commitTree);

            // Status "0" maps to the wizard state "error" and "1" maps to "finish". Any other
            // value passes an empty status string.
            String currentStatus = "";
            // 设置步骤条
            if ("0".equals(commitStatus)) {
                currentStatus = "error";
            } else if ("1".equals(commitStatus)) {
                currentStatus = "finish";
            }
            this.setWizardStep(currentStatus);
        }
    }

    /**
     * 客户端回调方法
     */
    public void clientCallBack(ClientCallBackEvent e) {
        // 获取客户端本地存储中的登录账号信息，存进pageCache并初始化Git信息
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        // Callbacks with any other name are ignored.
        if (key.equals(e.getName())) {
            Map<String, String> param = e.getParam();
            // The stored value is taken from the "actonResult" entry. If that entry is absent,
            // nothing changes.
            if (param.containsKey("actonResult")) {
                String encryptUserName = param.get("actonResult");
                if (StringUtils.isNotEmpty(encryptUserName)) {
                    // The value is cached under the same per-user key before initGitInfo runs on
                    // the view.
                    this.getPageCache().put(key, encryptUserName);

                    MetaDataCloudTransHelper.initGitInfo(this.getView());
                } else {
                    // An empty stored value means there is no saved Git entry, so the account and
                    // branch labels are cleared.
                    Label accountLabel = getView().getControl("account");
                    Label branchLabel = this.getView().getControl("branch");
                    accountLabel.setText("");
                    branchLabel.setText("");
                }
            }
        }
    }

    /**
     * 树节点查询事件
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        // A null node id adds nothing. The root node returns early because createTree has already
        // added its children.
        if (e.getNodeId() != null) {
            String nodeId = e.getNodeId().toString();
            if ("rootnode".equals(nodeId)) {
                return;
            }
            // 根据父节点num获取所有子节点
            MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler();
            // The children of the expanded node are fetched by its id each time it is queried.
            List<TreeNode> treeNodeList = metaDataDeployHandler.getOneAppTreeNodes(nodeId);
            treeView.addNodes(treeNodeList);
        }
    }

    /**
     * 初始化设置树形
     */
    private void createTree(String commitDetail) {
        // A blank tree JSON produces no tree at all, not even the root node.
        if (StringUtils.isNotBlank(commitDetail)) {
            List<TreeNode> configDataList = SerializationUtils.fromJsonString(commitDetail, List.class);
            TreeView treeView = this.getView().getControl("treeviewap1");
            String name = ResManager.loadKDString("\u5e94\u7528\u5143\u6570\u636e",
                    "CloudManageFormPlugin_0", "sys-ricc-platform", new Object[0]);
            // The fixed root node has an empty parent id and the id "rootnode", which
            // queryTreeNodeChildren skips.
            TreeNode rootNode = new TreeNode("", "rootnode", name);
            rootNode.setIsOpened(true);
            treeView.addNode(rootNode);
            treeView.addNodes(configDataList);
            treeView.updateNodes(configDataList);
        }

    }

    /**
     * 设置步骤条的当前步骤
     *
     * @param currentStatus 步骤状态值（将配置进控件步骤条中）
     */
    private void setWizardStep(String currentStatus) {
        Wizard wizardAp = this.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>(2);
        // The step index is always 1; only the status changes.
        currentStepMap.put("currentStep", 1);
        currentStepMap.put("currentStatus", currentStatus);
        wizardAp.setWizardCurrentStep(currentStepMap);
    }

}
