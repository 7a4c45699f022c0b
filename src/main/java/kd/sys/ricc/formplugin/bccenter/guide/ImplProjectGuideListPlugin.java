/*
 * Runs a tree list of configuration items grouped by tree nodes, and drives the toolbar actions
 * that act on the selected items. The tree and the list rows are both sorted by orderfield, and
 * rows from invisible or disabled groups are filtered out. Clicking a row loads that item, focuses
 * its group node and shows its help text as markdown. Several flows span two callbacks: a dialog
 * is opened here, and closedCallBack or confirmCallBack finishes the work when it returns. For
 * batch packing, the ids that can be packed are kept in the page cache while the confirm dialog is
 * open. Some behaviour applies only under the ricc_templatetreelist or bos_templatetreelist form
 * id.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.configitem.ConfigItemTreeHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccTreeListPlugin;

/**
 * @描述: 实施项目指南列表插件
 */
public class ImplProjectGuideListPlugin extends AbstractRiccTreeListPlugin implements ClickListener, ListRowClickListener {

    /**
     * Key of the bill list control, used to register the row click listener, read the current row
     * and set the default row sort.
     */
    protected static final String KEY_BILLLIST = "billlistap";

    /**
     * 数据配置
     */
    private static final String KEY_DATACONFIG = "data_config";

    /**
     * 一键打包方案配置
     */
    private static final String BATCH_PACK = "onekeypack";

    /**
     * 列表控件
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Toolbar item key for metadata packing; afterCreateNewData also uses it as the button key to
     * enable or disable.
     */
    private static final String METADATAPACK = "metadatapack";

    /**
     * Close-callback action id of the metadata export dialog, matched in closedCallBack to report
     * success.
     */
    private static final String METADATAPACK_ACTION = "metadatapack_ac";

    /**
     * Callback id of the skip-unsupported-items confirm dialog, matched in confirmCallBack.
     */
    private static final String EXPORT_ALL_CONFIRM = "exportAllConfirm";
    /**
     * 支持全量数据的配置项信息
     */
    private static final String CAN_EXPORT_CONFIGS = "canExportItems";

    /**
     * Compared with the lower-cased bill status name in beforeShowBill, and used as a control key
     * hidden on the bos page.
     */
    private static final String VIEW = "view";

    /**
     * Form id under which the help panel, row-click details and number hyperlink handling are
     * active.
     */
    private static final String PAGE_CODE = "ricc_templatetreelist";

    /**
     * Form id under which the onekeypack and view controls are hidden.
     */
    private static final String BOS_PAGE_CODE = "bos_templatetreelist";

    /**
     * markdown页面标签ap
     */
    private static final String MARKDOWNAP = "markdownap";

    /**
     * html页面标签ap
     */
    private static final String HTMLAP = "htmlap";

    /**
     * 集成同步独立功能
     */
    private static final String ITEM_ISC_SYNC = "item_isc_sync";

    /**
     * 数据中心环境
     */
    private static final String CONNECTIONENV = "connectionenv";

    /**
     * 打包方案
     */
    private static final String RICC_BATCHPACK_SCHEME = "ricc_packscheme";

    /**
     * Close-callback id of the dialog that replaces the standard new action.
     */
    private static final String ADD_NEW = "addnew";
    /**
     * Number field; it filters tree nodes, filters list rows through group.number, and identifies
     * the hyperlink column.
     */
    private static final String NUMBER = "number";

    /**
     * Query parameter key under which the tree model's sort expression is stored.
     */
    private static final String ORDER = "order";

    /**
     * Dispatches toolbar clicks by item key; other keys registered in registerListener fall
     * through with no extra action.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (KEY_DATACONFIG.equals(key)) {
            // Resolved through the overridden getSelectedRows, so it reflects the check marks in
            // billlistap.
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            if (listSelectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先在列表界面勾选一条数据。",
                        "ImplProjectGuideListPlugin_0", "sys-ricc-platform", new Object[0]));
                return;
            } else if (listSelectedRows.size() >= 2) {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。",
                        "ImplProjectGuideListPlugin_1", "sys-ricc-platform", new Object[0]));
                return;
            } else {
                ListSelectedRow row = listSelectedRows.get(0);
                // The primary key is turned into text and parsed as a long, so a key that is not
                // numeric would throw NumberFormatException here.
                ConfigItemHelper.openConfigFormById(Long.parseLong(row.getPrimaryKeyValue().toString()), getView(), true);
            }
        } else if (METADATAPACK.equals(key)) {
            // Metadata packing needs a page permission on bos_devportal_bizapplist; without it a
            // message is shown and no form opens.
            boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
            if (!isHasPermisson) {
                getView().showMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。",
                        "ImplProjectGuideListPlugin_2", "sys-ricc-platform", new Object[0]));
                return;
            }
            // 打开元数据打包动态表单
            openMetaDataForm();


        }
    }

    /**
     * Replaces the standard new action with a modal chooser; the choice is handled in
     * closedCallBack under ADD_NEW.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if (operationKey.equals("new")) {

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_itemconfig_add");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback makes closedCallBack receive the chooser's return data, either
            // normalnew or a page number.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_NEW));
            getView().showForm(formShowParameter);

            // Cancelling stops the default new form from opening as well as the chooser.
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // The enum constant name is lower-cased so that, for example, VIEW becomes view and
        // matches the constant.
        String key = e.getParameter().getBillStatus().name().toLowerCase();
        if (VIEW.equals(key)) {
            ListSelectedRow selectedRow = ((IListView) getView()).getCurrentSelectedRowInfo();
            // The caption is the current row's name followed by a localized suffix, so a row named
            // Tax gets Tax plus the loaded basic-info text.
            StringBuilder name = new StringBuilder(selectedRow.getName());
            billShowParameter.setCaption(name.append(ResManager.loadKDString("基本信息",
                    "ImplProjectGuideListPlugin_3", "sys-ricc-platform", new Object[0])).toString());

        }
    }

    @Override
    public void initialize() {
        // Tree settings below apply only when the tree model is a TreeListModel; other models keep
        // their defaults.
        super.initialize();
        ITreeModel treeModel = getTreeModel();
        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel) treeModel;
            //默认按排序字段升序
            Map<String, Object> queryParas = treeListModel.getQueryParas();
            // Stores the sort in the query parameters so tree nodes load in ascending orderfield
            // order.
            queryParas.put(ORDER, "orderfield asc");
            treeListModel.setQueryParas(queryParas);

            List<QFilter> treeFilter = treeListModel.getTreeFilter();
            // Removes the group numbers reported as invisible from the tree, matching the row
            // filter that setFilter adds.
            treeFilter.add(new QFilter(NUMBER, "not in", ConfigItemTreeHelper.getInvisibleTreeNumbers()));
            treeListModel.setTreeFilter(treeFilter);
        }

        // The isc_sync button is usable only when the integration configuration is complete; its
        // tip is cleared only when it is enabled, so a disabled button keeps its explanation.
        boolean iscConfigOk = SysParaUtil.isIscConfigOk();
        getView().setEnable(iscConfigOk, "isc_sync");
        if (iscConfigOk) {
            FormViewUtil.cleanButtonTips("isc_sync", getView());
        }

    }

    /**
     * Limits list rows to groups that are visible and enabled, and sorts rows by orderfield like
     * the tree.
     */
    public void setFilter(SetFilterEvent e) {
        //默认带上不显示的分组不显示数据的过滤条件
        List<QFilter> filters = e.getQFilters();
        filters.add(new QFilter("group." + NUMBER, "not in", ConfigItemTreeHelper.getInvisibleTreeNumbers()));
        // The enable flag is compared as the string 1.
        filters.add(new QFilter("group.enable", "=", "1"));
        e.setOrderBy("orderfield asc");
    }

    /**
     * Sets the initial state of the page: button permissions, which help panel is visible, default
     * sorting and a language-dependent layout.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 按权限启用或禁用元数据打包和一键打包按钮
        disableBtAndHideTipsByRole();
        BillList itemList = (BillList) this.getView().getControl(KEY_BILLLIST);
        //默认隐藏md，显示html
        this.getView().setVisible(false, MARKDOWNAP);
        this.getView().setVisible(true, HTMLAP);

        String currentPageCode = getView().getFormShowParameter().getFormId();
        if (PAGE_CODE.equals(currentPageCode)) {

            Html htmlAp = this.getView().getControl(HTMLAP);
            // Empty-state html with an embedded image and a prompt to click an item in the left
            // list.
            htmlAp.setConent("<div class=\"kd-empty\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKgAAABhCAMAAAB1chr6AAAAhFBMVEUAAADy9Pn////y9fzy9fny9fry9vv29v/y9fry9frz9vvy8vj////z9vrz9/vy9frz9PTy9frz9vrz9vry9Prz9fvy9vry9fr09vvy9fry9fvy9vvy9fvz9fvz8//x9Pnx9fry9vvv8/f0+f/r6+7y+Pjx9Pnz9vvy9vry9fre4ebq7fLn24UVAAAAKXRSTlMAfARQSFk3HWqMYSYMLj+dFK6llL+D2NBy4rZy8ukVhMjHQC4MJreIwQV8H3oAAAJCSURBVHja7dvdTqtAFIZhZvgp2NIfdeMgbKkWxbrv//52CQK1Ml1ruhJnYtebiDBHT2jynTT1OI7jOO5Msin36IRnr2Zv0D+L0tIIalG6N4LipdahWKl9KFLqABQndQGKkjoBxUjdgCKkjkBhqStQUOoMFJK6AwWkDkEvkNKhH31Gbu9MDGUoQxnKUCehQwxlKEOvBPphGEP75LJ6z8syf08C6TC0LrJyKBcLV6FB9vdLme8kVFb5t5SL0CabKHFvntTDZLFr0Gh76Pmz7dDz1jFovbnX5BjUf2x7e3sc+zyhQ2WQdNtcvUiqU642uqjQhcjLoayoadD0Vtv5eQKh/uk2B7RPfqWNBlX5t4S8RDgPRZKIUNxpI0GTbKLGnLmOEzAKNH6YTJk6Z6L6M1QdGu/HEwq0XeZ+n493OjJ8n0ogokDvNW1qI2iolCqK9q9rfFJDRbEndLLM45Nv9MHHqCjQja6VNIBGN6go0FttqQE0CFFRoCttvsnI46JA77SJbr/nqDeKiwJNwOI1DF2+HFr2DU+nJxRoBe+0mIHQCBcFKhAV4DtN03S3S4eOn3aH+hMKFLPTKoSg89fX+XGaZwo0RjWDBh8XBXqDKgKg66en9aH+2v0/vu+uFGiIKgCgi666XoxNnFGgPi4AKnFRoAGuVkOPAkXsdJt9aITLPhSx0232oeBOd9mHznDZhwI73V/tQ4Gd7u/tQyUu+1AP7mq/uWPoFULLy52l95M1l0Mbjxz9Ry1wZSM9juM4jvsF/Qe1eUljmww3OQAAAABJRU5ErkJggg==\" class=\"kd-empty-image\" alt=\"empty\"><div class=\"kd-empty-description\">点击左侧列表配置项可查看介绍</div></div>");

        } else if (BOS_PAGE_CODE.equals(currentPageCode)) {
            // The bos variant of the page hides the one-key pack and view controls.
            this.getView().setVisible(false, "onekeypack");
            this.getView().setVisible(false, VIEW);
        }
        itemList.setRowSort("orderfield", 1);

        // Outside the zh_CN locale the right panel is collapsed, because listRowClick fills the
        // help text only for zh_CN; the null check covers forms without that container.
        String environmentLanguage = RequestContext.get().getLang().toString();
        if (!"zh_CN".equals(environmentLanguage)) {
            SplitContainer sc = this.getView().getControl("splitcontainerap1");
            if (sc != null)
                sc.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * 按权限启用或禁用元数据打包和一键打包按钮，启用时清除按钮提示
     */
    private void disableBtAndHideTipsByRole() {
        // Gathers the keys of enabled buttons so their tips are cleared in one call; disabled
        // buttons keep their tips.
        List<String> cleanTipsKeyList = new ArrayList<>();

        boolean canMetaPacket = SysParaUtil.canMetaPacket();
        this.getView().setEnable(canMetaPacket, METADATAPACK);
        if (canMetaPacket) {
            cleanTipsKeyList.add(METADATAPACK);
        }

        // 一键打包
        boolean canBatchPacket = SysParaUtil.canBatchPack();
        this.getView().setEnable(canBatchPacket, BATCH_PACK);
        if (canBatchPacket) {
            cleanTipsKeyList.add(BATCH_PACK);
        }
        // When neither button is enabled, the tip-clearing call is skipped.
        if (!cleanTipsKeyList.isEmpty()) {
            FormViewUtil.cleanButtonTips(cleanTipsKeyList, getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers toolbar items so itemClick receives them, and registers the plugin as row
        // listener so listRowClick runs.
        this.addItemClickListeners(KEY_DATACONFIG, BATCH_PACK, METADATAPACK, "toolbarap");
        BillList list = (BillList) this.getControl(KEY_BILLLIST);
        list.addListRowClickListener(this);
    }

    /**
     * On the ricc page, shows details for the clicked row: the item's group node is focused and,
     * under zh_CN, its help text is rendered.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList list = this.getView().getControl(KEY_BILLLIST);
        //获取当前行信息
        ListSelectedRow info = list.getCurrentSelectedRowInfo();

        // With no current row there is nothing to load and the click is ignored.
        if (info != null) {
            String currentPageCode = getView().getFormShowParameter().getFormId();
            if (PAGE_CODE.equals(currentPageCode)) {
                Object pk = info.getPrimaryKeyValue();
                // Loads only name, helptext and group, the fields that focusTreeNode and
                // setMarkDown read.
                DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "ricc_configitems", "name,helptext,group");
                this.focusTreeNode(item);

                String environmentLanguage = RequestContext.get().getLang().toString();
                if ("zh_CN".equals(environmentLanguage)) {
                    this.setMarkDown(item);
                }

            }

        }

    }

    /**
     * Selects the tree node of the item's group by the group id.
     */
    private void focusTreeNode(DynamicObject item) {

        //获取分组id
        String treeNodeId = ((DynamicObject) item.get("group")).get("id").toString();
        TreeNode treeNode = getTreeModel().getRoot().getTreeNode(treeNodeId);
        // The current node id is set on the model as well as focused in the view; closedCallBack
        // later reads it to pass the treeNode parameter.
        getTreeModel().setCurrentNodeId(treeNodeId);
        getTreeListView().getTreeView().focusNode(treeNode);
    }

    /**
     * Shows the item's help text as markdown, or an empty placeholder when there is no text.
     */
    private void setMarkDown(DynamicObject item) {

        Markdown mk = this.getView().getControl(MARKDOWNAP);
        String name = item.getString("name");
        String content = item.getString("helptext");
        // Html line breaks become newlines before rendering, so a<br>b is shown on two lines.
        content = content.replace("<br>", "\n");
        // With empty text the html panel shows a no-data placeholder instead and the markdown
        // panel stays hidden.
        if (StringUtils.isEmpty(content)) {
            this.getView().setVisible(false, MARKDOWNAP);
            this.getView().setVisible(true, HTMLAP);
            Html htmlAp = this.getView().getControl(HTMLAP);
            htmlAp.setConent("<div class=\"kd-empty\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKgAAABhCAMAAAB1chr6AAAAhFBMVEUAAADy9Pn////y9fzy9fny9fry9vv29v/y9fry9frz9vvy8vj////z9vrz9/vy9frz9PTy9frz9vrz9vry9Prz9fvy9vry9fr09vvy9fry9fvy9vvy9fvz9fvz8//x9Pnx9fry9vvv8/f0+f/r6+7y+Pjx9Pnz9vvy9vry9fre4ebq7fLn24UVAAAAKXRSTlMAfARQSFk3HWqMYSYMLj+dFK6llL+D2NBy4rZy8ukVhMjHQC4MJreIwQV8H3oAAAJCSURBVHja7dvdTqtAFIZhZvgp2NIfdeMgbKkWxbrv//52CQK1Ml1ruhJnYtebiDBHT2jynTT1OI7jOO5Msin36IRnr2Zv0D+L0tIIalG6N4LipdahWKl9KFLqABQndQGKkjoBxUjdgCKkjkBhqStQUOoMFJK6AwWkDkEvkNKhH31Gbu9MDGUoQxnKUCehQwxlKEOvBPphGEP75LJ6z8syf08C6TC0LrJyKBcLV6FB9vdLme8kVFb5t5SL0CabKHFvntTDZLFr0Gh76Pmz7dDz1jFovbnX5BjUf2x7e3sc+zyhQ2WQdNtcvUiqU642uqjQhcjLoayoadD0Vtv5eQKh/uk2B7RPfqWNBlX5t4S8RDgPRZKIUNxpI0GTbKLGnLmOEzAKNH6YTJk6Z6L6M1QdGu/HEwq0XeZ+n493OjJ8n0ogokDvNW1qI2iolCqK9q9rfFJDRbEndLLM45Nv9MHHqCjQja6VNIBGN6go0FttqQE0CFFRoCttvsnI46JA77SJbr/nqDeKiwJNwOI1DF2+HFr2DU+nJxRoBe+0mIHQCBcFKhAV4DtN03S3S4eOn3aH+hMKFLPTKoSg89fX+XGaZwo0RjWDBh8XBXqDKgKg66en9aH+2v0/vu+uFGiIKgCgi666XoxNnFGgPi4AKnFRoAGuVkOPAkXsdJt9aITLPhSx0232oeBOd9mHznDZhwI73V/tQ4Gd7u/tQyUu+1AP7mq/uWPoFULLy52l95M1l0Mbjxz9Ry1wZSM9juM4jvsF/Qe1eUljmww3OQAAAABJRU5ErkJggg==\" class=\"kd-empty-image\" alt=\"empty\"><div class=\"kd-empty-description\">暂无数据</div></div>");
            return;
        }
        this.getView().setVisible(true, MARKDOWNAP);
        this.getView().setVisible(false, HTMLAP);

        //内容不以标题开头时，以配置项名称补一个一级标题
        if (!content.trim().startsWith("#")) {
            content = "# " + name + "\n" + content;
        }
        mk.setText(content);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Success is reported only when the export dialog returns exactly success; any other
        // return is silent.
        if (actionId.equals(METADATAPACK_ACTION)) {
            String success = (String) event.getReturnData();
            if ("success".equals(success)) {
                getView().showSuccessNotification(ResManager.loadKDString("元数据打包成功。",
                        "ImplProjectGuideListPlugin_4", "sys-ricc-platform", new Object[0]));
            }
        } else if (ADD_NEW.equals(actionId)) {

            // Null return data, for example when the chooser is closed without choosing, does
            // nothing.
            String returnData = (String) event.getReturnData();
            if( returnData != null ) {
                if ("normalnew".equals(returnData)) {
                    // Choosing normalnew runs the standard new operation.
                    getView().invokeOperation("new");
                } else {
                    // Any other return value is passed as pagenumber to a new ricc_configitems
                    // tab.
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId("ricc_configitems");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("pagenumber", returnData);
                    String currentNodeId = (String) getTreeModel().getCurrentNodeId();
                    String treeRootNode = getTreeModel().getRoot().getId();
                    // The treeNode parameter is added only when a non-root node is current, so a
                    // new item can be placed under the selected group.
                    if(!StringUtils.equals(currentNodeId, treeRootNode))
                        showParameter.setCustomParam("treeNode", currentNodeId);
                    getView().showForm(showParameter);
                }
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations whose source is an AbstractOperate are inspected; the selection is read
        // once and shared by all branches.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            if (BATCH_PACK.equals(opKey)) {
                // 没权限，给一个提示而已
                if (canBatchPackAndShowTip()) {
                    args.setCancel(true);
                    return;
                }

                // With nothing selected the pack scheme form opens with an empty items string.
                String canBatchPackItem = "";
                if (!listSelectedRows.isEmpty()) {
                    Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
                    DynamicObjectCollection configItems = QueryServiceHelper.query("ricc_configitems", "id,number,name,canexportall,importtype,page.number as formid,page.bizappid as bizappid,pagetype,custompage,pageenterparam,group.name,ispreset,relyconfigitem",
                            new QFilter[]{new QFilter("id", "in", primaryKeyValues)});

                    // 不支持批量的配置项
                    StringBuilder cannotBatchPackItem = new StringBuilder();
                    List<Object> configList = new ArrayList<>();
                    // Splits the query result into ids that allow full export and the names of
                    // items that do not.
                    resolveConfigItem(configItems, cannotBatchPackItem, configList);
                    // The packable ids are serialized as a JSON array, for example [101,102], or
                    // [] when none qualify.
                    canBatchPackItem = JSON.toJSONString(configList);
                    // If any selected item is unsupported, the form is opened only from
                    // confirmCallBack, after the user accepts skipping those items.
                    if (cannotBatchPackItem.length() > 0) {
                        showPackConfirm(canBatchPackItem, cannotBatchPackItem, configList);
                        return;
                    }
                    // 全部支持批量打包，直接打开打包方案
                    openBatchPackForm(canBatchPackItem);

                } else {
                    openBatchPackForm(canBatchPackItem);
                }

            }
            if ("isc_sync".equals(opKey)) {
                int size = listSelectedRows.size();
                // Integration sync needs exactly one selected row; zero rows or several rows both
                // cancel the operation.
                if (size != 1) {
                    getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。",
                            "ImplProjectGuideListPlugin_5", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow selectedRow = listSelectedRows.get(0);
                Object primaryKeyId = selectedRow.getPrimaryKeyValue();
                // 判断用户是否具有查看权限
                if (!isHasPermission(primaryKeyId)) {
                    getView().showMessage(String.format(ResManager.loadKDString("您没有【%s】的查看权限，无法进行集成同步请联系管理员授权后操作。",
                            "ImplProjectGuideListPlugin_6", "sys-ricc-platform", new Object[0]), selectedRow.getName()));
                    args.setCancel(true);
                    return;
                }
                openItemSchemeForm(selectedRow);
            }

            // Opening the pack scheme list uses the same batch-pack permission gate as one-key
            // packing.
            if ("batchpackscheme".equals(opKey)) {
                if (canBatchPackAndShowTip()) {
                    args.setCancel(true);
                    return;
                }

                openBatchPackList();
            }
        }
    }

    private boolean canBatchPackAndShowTip() {
        // Returns true and shows the permission tip when batch packing is not allowed, and returns
        // false otherwise.
        boolean whetherBatchPack = CommonUtil.whetherBatchPack();
        if (!whetherBatchPack) {
            getView().showTipNotification(CommonConstant.getBatchPackPerm());
            return true;
        }
        return false;
    }

    /**
     * 不支持批量打包的配置项和可以批量打包的元数据
     */
    private void resolveConfigItem(DynamicObjectCollection configItems, StringBuilder cannotBatchPackItem, List<Object> configList) {
        // Null entries are skipped; each unsupported name is followed by a comma, giving for
        // example A,B, which showPackConfirm trims.
        for (DynamicObject item : configItems) {
            if (item == null) {
                continue;
            }
            boolean canExportAll = item.getBoolean("canexportall");
            if (!canExportAll) {
                cannotBatchPackItem.append(item.getString("name")).append(',');
            } else {
                configList.add(item.get("id"));
            }
        }
    }

    /**
     * 显示提示信息
     */
    private void showPackConfirm(String canBatchPackItem, StringBuilder cannotBatchPackItem, List<Object> configList) {
        // If at least one item is packable, the user confirms skipping the rest; if none are, only
        // a tip is shown and nothing is cached.
        if (!configList.isEmpty()) {
            // 缓存支持批量打包的配置项
            this.getPageCache().put(CAN_EXPORT_CONFIGS, canBatchPackItem);
            // Removes the trailing comma, so A,B, becomes A,B in the message.
            cannotBatchPackItem.deleteCharAt(cannotBatchPackItem.lastIndexOf(","));
            this.getView().showConfirm(String.format(ResManager.loadKDString("配置【%s】不支持批量打包，将会跳过这些配置项执行。",
                    "ImplProjectGuideListPlugin_7", "sys-ricc-platform", new Object[0]), cannotBatchPackItem),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(EXPORT_ALL_CONFIRM, this));
        } else {
            getView().showTipNotification(ResManager.loadKDString("所选配置都不支持批量打包，请重新选择配置项执行。",
                    "ImplProjectGuideListPlugin_8", "sys-ricc-platform", new Object[0]));
        }
    }

    /**
     * 打开打包方案列表
     */
    private void openBatchPackList() {
        // Opens the ricc_packscheme bills in a generic list form, in a new main tab.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(RICC_BATCHPACK_SCHEME);

        String rootPageId = getView().getFormShowParameter().getRootPageId();
        // The page id is derived from the root page id, so it stays the same for every open from
        // the same root page.
        listShowParameter.setPageId("itemConfigToBatchScheme" + rootPageId);

        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        listShowParameter.setParentPageId(parentPageId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(listShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Continues packing only for the skip confirmation with a Yes result, using the ids cached
        // by showPackConfirm.
        if (EXPORT_ALL_CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String canExportConfigs = this.getPageCache().get(CAN_EXPORT_CONFIGS);
            openBatchPackForm(canExportConfigs);
        }
    }


    /**
     * 打开打包方案界面
     *
     * @param itemsInfo 配置项信息
     */
    private void openBatchPackForm(String itemsInfo) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // itemsInfo is a JSON array of config item ids, or an empty string when no rows were
        // selected.
        showParameter.setCustomParam("itemsInfo", itemsInfo);
        showParameter.setFormId("ricc_packscheme");

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 集成同步方案
     */
    private void openItemSchemeForm(ListSelectedRow selectedRow) {
        // Builds the sync dialog's parameters: the selected item's id and a text giving the sync
        // direction.
        Map<String, Object> customParams = new HashMap<>(6);
        customParams.put("id", selectedRow.getPrimaryKeyValue());

        // The connection environment stored in the scheme configuration supplies the data center
        // name and URL.
        DynamicObject schemeConfig = SysParaUtil.getSchemeConfig();
        DynamicObject connectionEnv = (DynamicObject) schemeConfig.get(CONNECTIONENV);

        String dataCenterName = connectionEnv.getLocaleString("name").getLocaleValue();
        String dataCenterUrl = (String) connectionEnv.get("evnurl");
        String currentType = schemeConfig.getString("currenttype");
        String direction = null;
        // currenttype tar gives current data center --> U[N]; any other value gives U[N] -->
        // current data center, where U is the URL and N the name.
        if (StringUtils.equals(currentType, "tar")) {
            direction = String.format(ResManager.loadKDString("当前数据中心--> %1$s[%2$s]",
                    "ImplProjectGuideListPlugin_9", "sys-ricc-platform", new Object[0]), dataCenterUrl, dataCenterName);
        } else {
            direction = String.format(ResManager.loadKDString("%1$s[%2$s]-->当前数据中心",
                    "ImplProjectGuideListPlugin_10", "sys-ricc-platform", new Object[0]), dataCenterUrl, dataCenterName);
        }
        customParams.put("direction", direction);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(ITEM_ISC_SYNC);
        // The parameters are sent to the client so the modal sync form can read them.
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        // 模态模式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(formShowParameter);
    }

    /**
     * Checks permission on the page named by the item's rightpage.number, using the item read from
     * cache.
     */
    private boolean isHasPermission(Object primaryKeyId) {
        DynamicObject bdItem = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyId, "ricc_configitems");
        String rightPageNumber = bdItem.getString("rightpage.number");
        boolean checkPagePermission = PermissionUtil.checkPagePermission(rightPageNumber, "47150e89000000ac");
        return checkPagePermission;
    }

    /**
     * On the ricc page, a click on the number hyperlink opens the item's configuration form
     * instead of the default bill.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String currentPageCode = getView().getFormShowParameter().getFormId();
        if (NUMBER.equals(args.getFieldName()) && PAGE_CODE.equals(currentPageCode)) {
            args.setCancel(true);
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            ConfigItemHelper.openConfigFormById(Long.parseLong(selectedId.toString()), getView(), true);
        }
    }

    /**
     * Always reads check-marked rows from the billlistap control, and is used by itemClick and
     * beforeDoOperation.
     */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        return selectedRows;
    }

    /**
     * 打开元数据打包动态表单
     */
    private void openMetaDataForm() {
        // Opens the metadata export dialog as a modal; METADATAPACK_ACTION makes closedCallBack
        // report a successful pack.
        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_metadata_export",
                ShowType.Modal, null, null, "");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, METADATAPACK_ACTION));
        getView().showForm(formShowParameter);
    }


    /**
     * A non-empty controlled custom parameter becomes the default value of the controlled filter
     * column; empty or absent leaves the filter unchanged.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter controlledShowParameter = this.getView().getFormShowParameter();
        String controlled = (String) controlledShowParameter.getCustomParam("controlled");
        if(!StringUtils.isEmpty(controlled)) {
            FilterColumn filterColumn = (FilterColumn)args.getFilterColumn("controlled");
            filterColumn.setDefaultValue(controlled);
        }
    }
}
