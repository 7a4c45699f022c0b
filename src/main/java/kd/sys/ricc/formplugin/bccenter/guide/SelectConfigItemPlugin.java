/*
 * Lets the user pick one menu page from the apps they are permitted to use, and returns that
 * page's form id to the parent view. On new data a tree is filled with cloud nodes and app nodes
 * under them. Clicking an app rebuilds a card panel: one section per top-level menu, holding an
 * icon, a selector and a label for each menu below it that has a form. Clicking a selector stores
 * it as the only selection in the page cache under SELECTED_NODE, and the OK button reads that
 * entry. The page cache also holds each selector's font state, the lowercase-to-original menu ids,
 * the dynamic control keys and cached Qing menus, and onGetControl rebuilds the dynamic selectors
 * so their clicks reach click().
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * 配置项选择页面
 **/
public class SelectConfigItemPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Keys of the per-menu info maps that getMenuInfoMap builds and that refreshMenuCardPanel and
     * getCurAndSubMenus read.
     */
    private static final String PARENT_ID = "parentId";
    private static final String MENU_ID = "menuId";
    private static final String FORM_ID = "formId";
    /**
     * Width shared by each top-level title label and its outer panel.
     */
    private static final String PX = "600px";
    private static final String CENTER = "center";

    private static final Log logger = LogFactory.getLog(SelectConfigItemPlugin.class);

    /**
     * Tree node ids with this prefix produce no cards in refreshMenuCardPanel; the old cards are
     * still removed.
     */
    private static final String MENU_PREFIX = "menu#";
    /**
     * Prefixes of dynamically created control keys; onGetControl tells the control type by these
     * prefixes.
     */
    private static final String ICON_PREFIX = "iconap";
    private static final String PANEL_PREFIX = "panelap";
    private static final String LABEL_PREFIX = "labelap";
    /**
     * A selector key is this prefix plus menuId, '#' and formId; the rest after the prefix is the
     * key stored in the selection map.
     */
    private static final String VECTOR_PREFIX = "vectorap";
    /**
     * Container that receives every dynamically built title label and outer panel.
     */
    private static final String PANEL_CONTAINER = "flexpanel_menucards";
    private static final String DEFAULT_ICONURL = "/icons/pc/entrance/default_48_48.png";
    /**
     * Font classes swapped to show a selector as unchecked or checked; the current one is also
     * cached under the selector's key so click() can toggle it.
     */
    private static final String UNSELECT_FONT = "kdfont kdfont-danxuankuang-weixuan";
    private static final String SELECTED_FONT = "kdfont kdfont-liebiaodanxuankuangxuanzhong";

    // 云应用树
    private static final String CLOUD_APP_TREE = "tree_cloudappmenu";
    /**
     * Page cache key holding a JSON map from selection key (selector key without VECTOR_PREFIX) to
     * app id.
     */
    private static final String SELECTED_NODE = "cache_selectedNode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the static buttons are registered here; dynamic selectors get their click listener
        // in onGetControl.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
        TreeView treeCloudAppMenu = this.getView().getControl(CLOUD_APP_TREE);
        // Clicks on tree nodes are handled by treeNodeClick.
        treeCloudAppMenu.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化树
        initCloudAppTree();
    }

    /**
     * 初始化树节点
     **/
    private void initCloudAppTree() {
        // Enum name of the request language, used as the key into each entry's localized name map.
        String langName = RequestContext.get().getLang().name();
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());
        // Result is an array of groups, each a JSON array of maps; cloud entries carry
        // iscloud=true, and app entries carry cloudid pointing at their cloud.
        JSONArray resultApps = portalUtil.getUserHasPerApp();
        // With no permitted apps the tree stays empty and only a tip is shown.
        if (resultApps == null || resultApps.isEmpty()) {
            this.getView().showTipNotification( ResManager.loadKDString("没有获取到应用", "SelectConfigItemPlugin_2", "sys-ricc-platform", new Object[0]));
            return;
        }
        // Keyed by lowercased cloud id so it matches the lowercased cloudid of app entries;
        // insertion order keeps clouds in the order they were returned.
        Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(10);
        // 将获取到的用户有权限的应用信息装配到树节点中
        for (int i = 0; i < resultApps.size(); i++) {
            JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
            for (Object item : cloudAppItem) {
                Map<String, Object> itemMap = null;
                // Items that are not maps are skipped.
                if (item instanceof Map) {
                    itemMap = (Map<String, Object>) item;
                }
                if (itemMap == null) {
                    continue;
                }

                // 是否为云
                Boolean isCloud = (Boolean) itemMap.get("iscloud");
                // A missing iscloud flag is treated as an app entry.
                if (isCloud != null && isCloud) {
                    // 构造云节点
                    String id = itemMap.get("id") == null ? null : itemMap.get("id").toString().toLowerCase();
                    Map<?, ?> nameMap = (Map<?, ?>) itemMap.get("name");
                    String name = nameMap.get(langName) == null ? null : nameMap.get(langName).toString();
                    // A cloud without id or localized name uses break, so the rest of the current
                    // group is skipped as well.
                    if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                        break;
                    }
                    TreeNode cloudNode = new TreeNode();
                    cloudNode.setId(id);
                    cloudNode.setText(name);
                    cloudNode.setParentid("");
                    // Only clouds from the first group start expanded.
                    cloudNode.setIsOpened(i == 0);
                    cloudNodeMap.put(id, cloudNode);
                } else {

                    // 构造应用节点
                    String parentId = itemMap.get("cloudid") == null ? null : itemMap.get("cloudid").toString().toLowerCase();
                    // The app number goes into the node's data; the app id becomes the node id,
                    // which treeNodeClick later passes to refreshMenuCardPanel.
                    String tempAppNum = itemMap.get("number") == null ? null : itemMap.get("number").toString();
                    String tempAppid = itemMap.get("id") == null ? null : itemMap.get("id").toString();
                    Map<?, ?> nameMap = (Map<?, ?>) itemMap.get("name");
                    String name = null;
                    if (nameMap != null) {
                        name = nameMap.get(langName) == null ? null : nameMap.get(langName).toString();
                    }
                    // Apps without cloud id, number or name in the current language are left out;
                    // the app id itself is not checked.
                    if (StringUtils.isEmpty(parentId) || StringUtils.isEmpty(tempAppNum) || StringUtils.isEmpty(name)) {
                        continue;
                    }
                    // The parent cloud node is looked up in cloudNodeMap, so the cloud entry must
                    // come before its apps in the data.
                    TreeNode appNode = new TreeNode();
                    appNode.setId(tempAppid);
                    appNode.setText(name);
                    appNode.setParentid(parentId);
                    appNode.setIsOpened(false);
                    appNode.setChildren(null);
                    // 保存应用编码
                    appNode.setData(tempAppNum);
                    // 获取父节点
                    TreeNode currCloudNode = cloudNodeMap.get(parentId);
                    // 给父节点加入此应用节点
                    currCloudNode.addChild(appNode);
                    // 保存最新的父节点
                    cloudNodeMap.put(parentId, currCloudNode);
                }
            }
        }
        // Only cloud nodes are added at the top level; app nodes go in as their children.
        List<TreeNode> cloudNodeList = new ArrayList<>(cloudNodeMap.values());
        TreeView tree = this.getView().getControl(CLOUD_APP_TREE);
        tree.addNodes(cloudNodeList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Events whose source is not a Control have no key and are ignored.
        String key = null;
        Object source = evt.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        if (key == null) {
            return;
        }

        switch (key) {
            case "btnok":
                // Data is collected only on the tabpage_appfunc tab; on any other tab returnData
                // stays empty and the tip is shown.
                Tab tab = this.getControl("tabap");
                String curTabId = tab.getCurrentTab();
                List<Map<String,Object>> returnData = new ArrayList<>();
                if("tabpage_appfunc".equals(curTabId)) {
                    // 选择模式
                    String selStr = (String)this.getPageCache().get(SELECTED_NODE);
                    // No selection has been cached yet.
                    if(!StringUtils.isNotEmpty(selStr)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "SelectConfigItemPlugin_1", "sys-ricc-platform", new Object[0]));
                        return;
                    }
                    // Keys look like "menuId#formId"; the values (app ids) are not used here.
                    Map<String,String> selMap =(Map<String,String>) SerializationUtils.fromJsonString(selStr, Map.class);
                    if(selMap.size() <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "SelectConfigItemPlugin_1", "sys-ricc-platform", new Object[0]));
                        return;
                    }
                    for(Map.Entry<String,String> entry : selMap.entrySet()) {
                        Map<String,Object> returnMap = new HashMap<>();
                        // The page cache maps lowercased menu ids to their original case; when the
                        // whole key has no entry there, the key itself is used.
                        String menuId = (String)this.getPageCache().get(entry.getKey());
                        if(StringUtils.isEmpty(menuId)) {
                            menuId = entry.getKey();
                        }
                        returnMap.put("cache_sel_menuId", menuId);
                        returnData.add(returnMap);
                    }
                }
                if(returnData.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据", "SelectConfigItemPlugin_1", "sys-ricc-platform", new Object[0]));
                    return;
                }
                // Only the first entry is used; the selector handler leaves at most one entry.
                // Example: "m1#bd_form" and "m1#hpce#bd_form" both give "bd_form", because the
                // split is at the last '#'.
                String formId = (String)returnData.get(0).get("cache_sel_menuId");
                String pageNumber = formId.substring(formId.lastIndexOf('#') + 1);
                this.getView().returnDataToParent(pageNumber);
                this.getView().close();
                break;
        }

        // Selector clicks are handled after the switch, because their keys are built at run time
        // and cannot be switch cases.
        if(key.startsWith(VECTOR_PREFIX)) {
            Vector vectorIcon = (Vector) this.getView().getControl(key);
            // This holds the cached font class of the clicked selector, read before the reset loop
            // below so it still shows the state before this click.
            String vectorUrl = (String) this.getPageCache().get(key);
            // 清除原选择框状态
            String selStr = (String) this.getPageCache().get(SELECTED_NODE);
            // Every earlier selection is drawn and cached as unchecked, so at most one selector
            // stays checked.
            if (StringUtils.isNotEmpty(selStr)) {
                Map<String, Object> selMap = SerializationUtils.fromJsonString(selStr, Map.class);
                if (selMap != null) {
                    for (String selectKey : selMap.keySet()) {
                        Vector vectorSelect = (Vector) this.getView().getControl(VECTOR_PREFIX + selectKey);
                        vectorSelect.setFontClass(UNSELECT_FONT);
                        this.getPageCache().put(VECTOR_PREFIX + selectKey, UNSELECT_FONT);
                    }
                    selMap.clear();
                }
            }
            // A fresh map replaces the old selection, so the result holds the clicked item or
            // nothing.
            Map<String, Object> selMap = new HashMap<>();
            // Toggle rule. If A is checked and B is clicked, A is cleared and the map becomes {B:
            // appId}. If A is clicked again, its cached state was SELECTED_FONT, so it ends
            // unchecked and the map is empty.
            if (StringUtils.isEmpty(vectorUrl) || UNSELECT_FONT.equals(vectorUrl)) {
                vectorIcon.setFontClass(SELECTED_FONT);
                this.getPageCache().put(key, SELECTED_FONT);
                TreeView cloudAppTree = (TreeView) this.getControl(CLOUD_APP_TREE);
                Map<String, Object> focusNode = cloudAppTree.getTreeState().getFocusNode();
                // If the form was opened with an app (given as an app number), that app's id is
                // stored; otherwise the id of the focused tree node is used.
                String appNum = this.getView().getFormShowParameter().getAppId();
                String appId;
                if (StringUtils.isEmpty(appNum)) {
                    appId = focusNode.get("id").toString();
                } else {
                    appId = AppMetadataCache.getAppInfo(appNum).getId();
                }
                // Selection key is the selector key without VECTOR_PREFIX, e.g. "Abc#bd_x".
                selMap.put(key.substring((VECTOR_PREFIX).length()), appId);
            } else {
                vectorIcon.setFontClass(UNSELECT_FONT);
                this.getPageCache().put(key, UNSELECT_FONT);
            }
            // 将已选择的项目页面信息放到缓存中
            this.getPageCache().put(SELECTED_NODE, SerializationUtils.toJsonString(selMap));
        }
    }

    /**
     * 获取MENU 的信息
     * @param appID
     * @return Map<String,Map<String,String>> key 是ID,  value 是menu
     */
    private Map<String,Map<String,String>> getMenuInfoMap(String appID, Map<String, List<String>> menuRelationMap) {
        // Unknown app ids give an empty map.
        String appNum = AppMetadataCache.getAppNumberById(appID);
        if(StringUtils.isBlank(appNum) || StringUtils.isEmpty(appNum)) {
            return new HashMap<>(2);
        }
        // Menus are fetched by app number from the metadata cache.
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        List<AppMenuInfo> qingMenus = null;
        // Qing menus come from the page cache JSON when present; otherwise getQingMenuArray
        // fetches them and fills that cache.
        if(getPageCache() != null && getPageCache().get("qingmenus_" + appID) != null) {
            qingMenus = JSONObject.parseArray(getPageCache().get("qingmenus_" + appID), AppMenuInfo.class);
        } else {
            qingMenus = this.getQingMenuArray(appID);
        }
        if(qingMenus != null) {
            menus.addAll(qingMenus);
        }

        // Checked after the Qing menus are merged in.
        if(null == menus || menus.isEmpty()) {
            logger.info("appID -- " + appID + ", appNum -- " + appNum + " 菜单缓存为空");
            return new HashMap<>();
        }
        // 为空时新建
        if (menuRelationMap == null) {
            // Callers may pass a map to receive the parent-to-children lists; refreshMenuCardPanel
            // does so to reuse them in getCurAndSubMenus.
            menuRelationMap = new HashMap<>();
        }
        Map<String,Map<String,String>> menuInfos = new HashMap<>(menus.size());
        for(AppMenuInfo menu : menus) {
            String menuId = menu.getId();
            // The lowercase-to-original mapping is recorded for every menu, including the skipped
            // ones, and click() reads it to recover the original menu id.
            this.getPageCache().put(menuId.toLowerCase(), menuId);
            // Menus whose id ends with "#hpce" stay out of both the info map and the relation map.
            if(menuId.endsWith("#hpce")) {
                continue;
            }
            Map<String,String> menuInfo = new HashMap<>(6);
            String parentId = menu.getParentId();
            menuInfo.put(MENU_ID, menuId);
            menuInfo.put(PARENT_ID, parentId);
            // Name is taken in the current locale.
            menuInfo.put("text", menu.getName().getLocaleValue());
            menuInfo.put(FORM_ID, menu.getFormId());
            // Sequence is stored as text and parsed back as a short when sorting.
            menuInfo.put("seq", menu.getSeq().toString());
            menuInfo.put("icon", menu.getShortcutIcon());
            menuInfos.put(menuId, menuInfo);
            // 生成菜单父子关系
            menuRelationMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(menuId);
        }
        // Menus with no form id and no children are removed in a single pass. A parent whose only
        // children are removed here keeps its entry, because menuRelationMap still lists those
        // children.
        Set<String> needDel = new HashSet<>();
        for(Map.Entry<String, Map<String,String>> entry : menuInfos.entrySet()) {
            String key = entry.getKey();
            Map<String,String> menuInfo = entry.getValue();
            String formId = menuInfo.get(FORM_ID);
            List<String> children = menuRelationMap.get(entry.getKey());
            // 如果没有页面ID，且没有子菜单则需要删掉
            if(StringUtils.isEmpty(formId) && (children == null || children.isEmpty())) {
                needDel.add(key);
            }
        }
        // Nothing to remove, so the map is returned as built.
        if(needDel.isEmpty()) {
            return menuInfos;
        }
        // 删除空菜单
        for(String id : needDel) {
            menuInfos.remove(id);
        }
        return menuInfos;
    }

    /**
     * Loads the app's published Qing menus by reflection, so this class needs no compile-time link
     * to that module. Blank app numbers, unknown apps and any exception all give an empty list. On
     * success the list is also cached as JSON under "qingmenus_" plus the app id.
     */
    public List<AppMenuInfo> getQingMenuArray(String appID) {
        List<AppMenuInfo> appMenuInfoList = new ArrayList(2);

        String appNum = AppMetadataCache.getAppNumberById(appID);
        if (appNum != null && !"".equals(appNum.trim())) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            if (appInfo != null && appInfo.getId() != null && !"".equals(appInfo.getId()))
                try {
                    logger.info("getQingMenuArray, appid = " + appID);
                    // Looking up the class or method can throw; the catch below logs the error and
                    // returns the empty list.
                    Class<?> qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
                    List<AppMenuInfo> qingMenus = (List<AppMenuInfo>) MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getPublishedAppQingMenuList", appID);

                    // Serialized to fastjson text so getMenuInfoMap can rebuild AppMenuInfo
                    // objects from the cache with JSONObject.parseArray.
                    JSONArray qingPublishMenus = JSONArray.parseArray(JSONUtils.toString(qingMenus));
                    if(getPageCache() != null) {
                        this.getPageCache().put("qingmenus_" + appID, qingPublishMenus.toJSONString());
                    }
                    return qingMenus;
                } catch (Exception ex) {
                    logger.error("getQingMenuArray error.", ex);
                    return appMenuInfoList;
                }
            return appMenuInfoList;
        } else {
            return appMenuInfoList;
        }
    }

    /**
     * 树节点点击事件
     *
     * @param e
     */
    public void treeNodeClick(TreeNodeEvent e) {
        // Handles clicks on the focused node.
        TreeView srcTreeView = (TreeView) e.getSource();
        Map<String, Object> focusNodeMap = srcTreeView.getTreeState().getFocusNode();
        String treeKey = srcTreeView.getKey();
        String nodeId = (String) focusNodeMap.get("id");
        if (CLOUD_APP_TREE.equals(treeKey)) {
            // 如果点击的是云节点，则展开
            String parentId = (String) focusNodeMap.get("parentid");
            // Cloud nodes were created with an empty parentid, so an empty parent means a cloud,
            // which is only expanded; every other node is an app, and both branches below rebuild
            // the cards for it.
            if (StringUtils.isEmpty(parentId)) {
                srcTreeView.expand(nodeId);
            } else {
                // 点击应用
                if (nodeId.startsWith(MENU_PREFIX)) {
                    refreshMenuCardPanel(nodeId);
                } else {
                    refreshMenuCardPanel(nodeId);
                }
            }
        }
    }


    /**
     * Replaces the card panel with the menus of the clicked app, marks the cached selection as
     * checked, and records the new control keys for the next refresh.
     */
    private void refreshMenuCardPanel(String nodeId) {
        List<String> controlKey = new ArrayList<>();
        // Keys of the title labels and outer panels added by the last refresh; deleting them also
        // removes the item panels nested inside.
        String controlKeyJsonStr = (String) this.getPageCache().get("controlKey");
        Container c = this.getControl(PANEL_CONTAINER);

        // 上次点击的控件进行删除
        if (!StringUtils.isEmpty(controlKeyJsonStr)) {
            controlKey = SerializationUtils.fromJsonStringToList(controlKeyJsonStr, String.class);
            for (String key : controlKey) {
                c.deleteControls(new String[]{key});
            }
            // Refreshes the container after the deletions so the client drops the old cards.
            this.getView().updateView(PANEL_CONTAINER);
            controlKey.clear();
        }

        // 已选择的控件
        String selStr = (String) this.getPageCache().get(SELECTED_NODE);
        // Saved selection, used below to draw already checked selectors.
        Map<String,String> selMap = new HashMap<>();
        if(StringUtils.isNotEmpty(selStr)) {
            selMap = (Map<String,String>) SerializationUtils.fromJsonString(selStr, Map.class);
        }

        if (!nodeId.startsWith(MENU_PREFIX)) {
            String appNum = AppMetadataCache.getAppNumberById(nodeId);
            Map<String, List<String>> menuRelationMap = new HashMap<>();
        	// menuRelationMap is filled by getMenuInfoMap and reused for the recursive walk.
        	Map<String,Map<String,String>> menuInfoMap = this.getMenuInfoMap(nodeId, menuRelationMap);
            List<Map<String,String>> firstMenu = new ArrayList<>();
            for(Map.Entry<String, Map<String,String>> entry : menuInfoMap.entrySet()) {
                Map<String,String> value = entry.getValue();
                String parentId = value.get(PARENT_ID);
                // 取父菜单下面的菜单信息
                if(nodeId.equals(parentId)) {
                    firstMenu.add(value);
                }
            }
            // An app without top-level menus leaves the panel empty.
            if(firstMenu.isEmpty()) {
                return;
            }
            // Ascending by seq; the difference of two shorts always fits in an int. Example: seq 3
            // against 10 gives -7, so 3 comes first.
            firstMenu.sort((Map<String,String> map1, Map<String,String> map2) -> {
                short seq1 = Short.parseShort(map1.get("seq"));
                short seq2 = Short.parseShort(map2.get("seq"));
                return seq1 - seq2;
            });

            // Menu ids the product hides for this app number; they are skipped at both levels.
            List<String> menuBlackList = CardUtils.getProductBlackMenus(appNum);
            List<Map<String, Object>> list;
            // 先添加一级菜单
            for(Map<String,String> menu : firstMenu) {
                String id = menu.get(MENU_ID);
                if(menuBlackList.contains(id)) {
                    // 黑名单不需要显示
                    continue;
                }
                String text = menu.get("text");

                // 一级菜单样式
                list = new ArrayList<>();
                // Title key is the lowercased menu id, and it is recorded in controlKey so the
                // next refresh can delete it.
                LabelAp labelTitle = new LabelAp();
                labelTitle.setKey(id.toLowerCase());
                controlKey.add(id.toLowerCase());
                labelTitle.setName(new LocaleString(text));
                labelTitle.setFontSize(18);
                labelTitle.setHeight(new LocaleString("30px"));
                labelTitle.setWidth(new LocaleString(PX));
                labelTitle.setShrink(0);
                Style style = labelTitle.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Margin margin = new Margin();
                margin.setTop("20px");
                margin.setLeft("20px");
                style.setMargin(margin);
                labelTitle.setStyle(style);

                // 外层 panel 用来存放二级菜单
                FlexPanelAp outerPanel = new FlexPanelAp();
                // Outer panel key is PANEL_PREFIX plus the lowercased id; it lays out one item
                // panel per page menu in a row.
                outerPanel.setKey(PANEL_PREFIX + id.toLowerCase());
                controlKey.add(PANEL_PREFIX + id.toLowerCase());
                outerPanel.setDirection("row");
                outerPanel.setGrow(0);
                outerPanel.setShrink(0);
                outerPanel.setWidth(new LocaleString(PX));
                outerPanel.setOverflow("auto");
                style = outerPanel.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Padding padding = new Padding();
                padding.setTop("15px");
                style.setPadding(padding);
                outerPanel.setStyle(style);

                // The menu itself if it has a form, then every descendant with a form, depth
                // first. When the list is empty no controls are added for this menu, though its
                // keys are already in controlKey.
                List<Map<String,String>> curAndSubMenus =  this.getCurAndSubMenus(id,menuInfoMap, menuRelationMap);
                if(curAndSubMenus.isEmpty()) {
                    continue;
                }
                for(Map<String,String> menuInfo : curAndSubMenus) {
                    String menuId = menuInfo.get(MENU_ID);
                    if(menuBlackList.contains(menuId)) {
                        // 黑名单不需要显示
                        continue;
                    }
                    String formId = menuInfo.get(FORM_ID);
                    // panelitem
                    FlexPanelAp itemPanel = new FlexPanelAp();
                    // Item panels are not tracked in controlKey; they go away when their outer
                    // panel is deleted.
                    itemPanel.setKey("panelap_item_" + menuId.toLowerCase());
                    itemPanel.setDirection("row");
                    itemPanel.setAlignItems("center");
                    itemPanel.setGrow(0);
                    itemPanel.setJustifyContent("center");
                    itemPanel.setAlignItems("center");
                    itemPanel.setShrink(0);
                    itemPanel.setOverflow("hidden");
                    itemPanel.setWidth(new LocaleString("100px"));
                    style = itemPanel.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    padding = new Padding();
                    padding.setLeft("5px");
                    padding.setTop("5px");
                    padding.setBottom("5px");
                    style.setPadding(padding);
                    itemPanel.setStyle(style);
                    String name = menuInfo.get("text");
                    String iconUrl = menuInfo.get("icon");

                    //组装控件 IconAp,选择框,LabelAp
                    IconAp icon = new IconAp();
                    // Icon key uses the lowercased id; onGetControl maps such a key to the
                    // matching selector.
                    icon.setKey(ICON_PREFIX + menuId.toLowerCase());
                    icon.setName(new LocaleString(name));
                    // Menus without a shortcut icon show the default image.
                    if(StringUtils.isEmpty(iconUrl)) {
                        icon.setImageKey(DEFAULT_ICONURL);
                    } else {
                        icon.setImageKey(iconUrl);
                    }
                    icon.setHeight(new LocaleString("48px"));
                    icon.setWidth(new LocaleString("48px"));
                    icon.setRadius("6px");
                    style = new Style();
                    margin = new Margin();
                    margin.setBottom("3px");
                    style.setMargin(margin);
                    icon.setStyle(style);

                    // 选择框
                    VectorAp selector = new VectorAp();
                    // Selector key keeps the menu id's original case. Example: menu "Abc" with
                    // form "bd_x" gives "vectorapAbc#bd_x".
                    selector.setKey(VECTOR_PREFIX + menuId + '#' + formId);
                    selector.setName(new LocaleString());
                    // On a match the selector is drawn checked and its state cached, so the next
                    // click toggles it off.
                    if(selMap.containsKey((menuId + '#' + formId).toLowerCase())) {
                        selector.setfontClass(SELECTED_FONT);
                        this.getPageCache().put(selector.getKey(), SELECTED_FONT);
                    } else {
                        selector.setfontClass(UNSELECT_FONT);
                    }
                    selector.setFontSize(13);
                    selector.setForeColor("#007fff");
                    style = selector.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    Margin selectorMargin = new Margin();
                    // A negative top margin of 45px lifts the selector onto the 48px icon above
                    // it.
                    selectorMargin.setTop("-45px");
                    selectorMargin.setLeft("2px");
                    style.setMargin(selectorMargin);
                    selector.setStyle(style);
                    selector.setAlignSelf("center");

                    LabelAp labelMenu = new LabelAp();
                    labelMenu.setKey(LABEL_PREFIX + menuId.toLowerCase());
                    labelMenu.setName(new LocaleString(name));
                    labelMenu.setWidth(new LocaleString("90px"));
                    labelMenu.setHeight(new LocaleString("31px"));
                    labelMenu.setTextAlign(CENTER);
                    labelMenu.setAutoTextWrap(true);
                    labelMenu.setShrink(0);
                    labelMenu.setLineHeight("15px");
                    style = labelMenu.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    Margin labelMargin = new Margin();
                    // Negative left margin shifts the label 15px to the left.
                    labelMargin.setLeft("-15px");
                    style.setMargin(labelMargin);
                    labelMenu.setStyle(style);

                    // Items are added in display order: icon, selector, label.
                    itemPanel.getItems().add(icon);
                    itemPanel.getItems().add(selector);
                    itemPanel.getItems().add(labelMenu);
                    outerPanel.getItems().add(itemPanel);
                }
                // Each top-level section goes to the container as its title label followed by its
                // outer panel.
                list.add(labelTitle.createControl());
                list.add(outerPanel.createControl());
                c.addControls(list);
            }
        }
        // Saved even when nothing was built, so the next refresh knows exactly what to delete.
        this.getPageCache().put("controlKey", SerializationUtils.toJsonString(controlKey));
    }

    /**
     * 获取当前节点以及所有子节点的信息
     * @param id
     * @param menuInfoMap
     * @param menuRelationMap
     * @return
     */
    private List<Map<String,String>> getCurAndSubMenus(String id, Map<String, Map<String, String>> menuInfoMap, Map<String, List<String>> menuRelationMap) {
        // Pre-order walk: the current menu comes first (if it has a form), then each child's list
        // in relation-map order. Ids missing from menuInfoMap, such as pruned or "#hpce" menus,
        // add nothing. The walk relies on the parent links forming a tree.
        List<Map<String,String>> menuItems = new ArrayList<>();
        Map<String,String> menuInfo = menuInfoMap.get(id);
        if(menuInfo == null || menuInfo.isEmpty()) {
            return menuItems;
        }
        String formId = menuInfo.get(FORM_ID);
        if(StringUtils.isNotEmpty(formId)) {
            // 当前节点如果有表单ID 则加上
            menuItems.add(menuInfo);
        }
        List<String> subMenus = menuRelationMap.get(id);
        if(subMenus == null || subMenus.isEmpty()) {
            return menuItems;
        }
        for(String subMenuId : subMenus) {
            List<Map<String,String>> subMenuInfos =  this.getCurAndSubMenus(subMenuId, menuInfoMap, menuRelationMap);
            menuItems.addAll(subMenuInfos);
        }
        return menuItems;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic controls are not in the form metadata, so the framework asks for them here by
        // key; the controls built here carry this plugin as click listener, which routes their
        // clicks to click().
        super.onGetControl(e);
        String key = e.getKey();
        // 动态添加的选择框控件, 按 key 创建对应控件
        if (key.startsWith(VECTOR_PREFIX)) {
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (key.startsWith(ICON_PREFIX)) {
            TreeView srcTreeView = (TreeView) this.getView().getControl(CLOUD_APP_TREE);
            Map<String, Object> focusNodeMap = srcTreeView.getTreeState().getFocusNode();
            String nodeId = (String) focusNodeMap.get("id");
            // Menus are looked up for the app of the focused tree node; an unknown app leaves the
            // control unresolved.
            String appNumber = AppMetadataCache.getAppNumberById(nodeId);
            if (StringUtils.isBlank(appNumber) || StringUtils.isEmpty(appNumber)) {
                return;
            }
            String appId = AppMetadataCache.getAppInfo(appNumber).getId();
            List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
            if (menus != null) {
                for (AppMenuInfo menu : menus) {
                    String menuId = menu.getId();
                    String subKey = key.substring(ICON_PREFIX.length());
                    // Compared ignoring case because icon keys carry the lowercased menu id.
                    boolean isEqualsMenuId = subKey.equalsIgnoreCase(menuId);
                    if (isEqualsMenuId) {
                        Vector vector = new Vector();
                        String formId = menu.getFormId();
                        // Key is built from the lowercased id taken from the icon key, plus '#'
                        // and the menu's form id.
                        vector.setKey(VECTOR_PREFIX + subKey + '#' + formId);
                        vector.setView(this.getView());
                        vector.addClickListener(this);
                        e.setControl(vector);
                        return;
                    }
                }
            }
        }
    }


}
