/*
 * Form plugin that compares two XML metadata documents, passed as the "lastDym" and "baseDym"
 * custom parameters, and shows the result in one of two ways: as a colour-coded tree with a
 * property grid, or, when "isNotShowTree" is true, only as a comparison page in an iframe.
 * afterCreateNewData runs the comparison through an IXmlCompare and stores the resulting node
 * lists as JSON in the page cache. afterBindData then builds the displayed tree, sorts its leaves
 * by colour and caches those lists too. Later events (the showdiff toggle, the combofield filter,
 * search, expand/collapse and node clicks) rebuild trees from page-cache JSON alone. The cache key
 * constants are therefore the shared state, and afterCreateNewData must run before afterBindData
 * reads them.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.DcTreeNodeUtil;
import kd.bos.metadata.vercompare.IXmlCompare;
import kd.bos.metadata.vercompare.XmlCompareFactory;
import kd.bos.metadata.vercompare.XmlFormMetadata;
import kd.bos.metadata.vercompare.app.XmlAppMetadata;

public class MetaDataLogDiffPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, SearchEnterListener, TabSelectListener {

	private static final Log log = LogFactory.getLog(MetaDataLogDiffPlugin.class);
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String TREE_VIEW = "treeviewap";
	private static final String DIFF_TREE = "diffTree";
	private static final String SHOW_DIFF = "showdiff";
	private static final String PROPERTY_NAME = "propertyname";
	private static final String ELEMENT_NAME = "elementname";
	/**
	 * Node colours double as the change-type marker: getChildList, traversalTreeNode and
	 * setSimpleProperty classify a node by comparing its colour string against these three values.
	 */
	private static final String NODE_COLOR_ADD = "#1BA854";
	private static final String NODE_COLOR_REMOVE = "#FB2323";
	private static final String NODE_COLOR_EDIT = "#FF991C";
	private static final String CURRENT = "current";
	private static final String TARGET = "target";
	/**
	 * TREE_NODE_CACHE holds the tree as currently shown. Search, node clicks and expand/collapse
	 * read it, while initTreeNode and the combofield handler overwrite it.
	 */
	private static final String TREE_NODE_CACHE = "treeNodeCache";
	private static final String SELECT_TREE_NODES = "selectTreeNodes";
	private static final String SELECT_TREE_INDEX = "selectTreeIndex";
	/**
	 * ALL_TREE_NODE and DIFF_TREE_NODE memoize the full tree and the differences-only tree, so
	 * each is built from the DC nodes only once per page.
	 */
	private static final String ALL_TREE_NODE = "allTreeNode";
	private static final String DIFF_TREE_NODE = "diffTreeNode";
	private static final String ALL_IDS = "allIds";
	/**
	 * DIFF_IDS holds the leaf ids of the differences tree, written in afterBindData and used by
	 * deleteIds to prune the checked nodes.
	 */
	private static final String DIFF_IDS = "diffIds";
	private static final String CURRENT_TREE_IDS = "currentTreeIds";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String NEXT_SELECT = "nextselect";
	private static final String BEFORE_COMPARE = "beforecompare";
	private static final String NEXT_COMPARE = "nextcompare";
	private static final String BEFORE_CHECK = "beforecheck";
	private static final String BTN_OK = "btnok";
	private static final String TAB_AP = "tabap";
	private static final String COMPARE = "compare";
	private static final String INIT_DC_TREE = "initDcTree";
	private static final String ALL_DC_TREE = "allDcTree";
	private static final String SUCCESS = "success";
	private static final String COMBO_FIELD = "combofield";
	private static final String ADD_TREE_NODE = "addTreeNode";
	private static final String REMOVE_TREE_NODE = "removeTreeNode";
	private static final String EDIT_TREE_NODE = "editTreeNode";
	private static final String IFRAME = "iframeap";
	private static final String SEARCH_AP = "searchap";
	private static final String SEARCH_TEXT = "searchText";
	private static final String SEARCH_INDEX = "searchIndex";
	private static final String NODE_LIST = "nodeList";
	private static final String UNFOLD_VECTOR = "unfoldvector";
	private static final String UNFOLD = "unfold";
	private static final String COLLAPSE_VECTOR = "collapsevector";
	private static final String COLLAPSE = "collapse";
	/**
	 * IS_CHANGE is set to "1" once showdiff has been changed, and refreshTree prunes checked nodes
	 * only after that.
	 */
	private static final String IS_CHANGE = "isChange";
	/**
	 * CURRENT_STATUS is "1" while the tree is expanded and "0" after a collapse; a showdiff switch
	 * reapplies it to the new tree.
	 */
	private static final String CURRENT_STATUS = "currentStatus";
	private static final String IS_LAYOUT = "isLayout";
	/**
	 * Assigned only inside loadFormMetadata and loadAppMetadata, and still null when isNotShowTree
	 * is true or metaType is neither blank, page nor app. afterCreateNewData reads it to pick the
	 * name and number.
	 */
	private IXmlCompare xmlCompare;

	@Override
	public void registerListener(EventObject e) {
		// The tree, search box, buttons and tab report back to this plugin through the three
		// listener interfaces and click().
		TreeView treeView = getView().getControl(TREE_VIEW);
		treeView.addTreeNodeClickListener(this);
		Search search = getView().getControl(SEARCH_AP);
		search.addEnterListener(this);
		addClickListeners(NEXT_SELECT, BEFORE_COMPARE, NEXT_COMPARE, BEFORE_CHECK, BTN_OK, UNFOLD_VECTOR, UNFOLD,
				COLLAPSE_VECTOR, COLLAPSE);
		Tab tab = getView().getControl(TAB_AP);
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// loadMetadata must run first, because it assigns xmlCompare, which the branches below
		// inspect.
		loadMetadata();
		FormShowParameter parameter = getView().getFormShowParameter();
		// Any non-blank multiLang value switches to the design-time multilingual metadata instead
		// of the runtime FormMetadata or AppMetadata.
		Object multiLang = parameter.getCustomParam("multiLang");
		String name = "";
		String number = "";
		if (xmlCompare instanceof XmlFormMetadata) {
			if (StringUtils.isNotBlank(multiLang)) {
				name = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getName();
				number = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getDesignFormMetaL().getNumber();
			} else {
				name = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getFormMetadata().getName()
						.toString();
				// For forms the number is the metadata key; for apps it is the app number.
				number = ((XmlFormMetadata) xmlCompare).getForm().getBaseSerializer().getFormMetadata().getKey();
			}
		} else if (xmlCompare instanceof XmlAppMetadata) {
			if (StringUtils.isNotBlank(multiLang)) {
				name = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL()
						.getName();
				number = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL()
						.getNumber();
			} else {
				name = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getName()
						.toString();
				number = ((XmlAppMetadata) xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata()
						.getNumber();
			}
		}
		// Name and number are cached only when a comparator was created. Otherwise the root text
		// stays empty, and the number cache holds only a value passed as the number parameter.
		if (xmlCompare != null) {
			getPageCache().put("name", name);
			getPageCache().put("number", number);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		TreeView treeView = getView().getControl(TREE_VIEW);
		// 展开按钮：默认不显示
		getView().setVisible(false, UNFOLD, UNFOLD_VECTOR);
		String baseDym = (String) getView().getFormShowParameter().getCustomParam("baseDym");
		String lastDym = (String) getView().getFormShowParameter().getCustomParam("lastDym");
		// 不显示树型图，直接展示iframe页面
		String isShowTree = (String) getView().getFormShowParameter().getCustomParam("isNotShowTree");
		// Boolean.parseBoolean treats null or any text other than "true" (ignoring case) as false,
		// so the tree is shown unless the parameter says true.
		if (Boolean.parseBoolean(isShowTree)) {
			handleXmlToIframe(lastDym, baseDym);
		} else {
			// Builds or reuses the differences-only tree and makes it the cached current tree.
			TreeNode rootNode = initTreeNode(true);
			// 根据diff关系获取当前树形图中所有的node
			getCurrentTreeIds(rootNode);
			// DIFF_TREE keeps this differences tree as the source from which buildTree copies
			// ancestors when the combofield filter builds a partial tree.
			getPageCache().put(DIFF_TREE, SerializationUtils.toJsonString(rootNode));
			// step1: 获取所有的左侧树节点id(ids)和选中的变更节点(selectTreeNodes)
			List<String> ids = new ArrayList<>(10);
			// step2: 获取新增节点
			List<TreeNode> addTreeNode = new ArrayList<>(10);
			// step3: 获取删除节点
			List<TreeNode> removeTreeNode = new ArrayList<>(10);
			// step4: 获取变更节点
			List<TreeNode> editTreeNode = new ArrayList<>(10);
			List<TreeNode> selectTreeNodes = new ArrayList<>(10);
			// Leaves feed ids and, by colour, the add, remove and edit lists, while every node
			// goes into selectTreeNodes in post-order. Example: a root whose branch A holds green
			// leaf B and orange leaf C yields ids [B, C], add [B], edit [C] and selectTreeNodes
			// [B, C, A, root].
			getChildList(rootNode, ids, addTreeNode, removeTreeNode, editTreeNode, selectTreeNodes);
			createIndex(selectTreeNodes);
			setNodeIsOpen(rootNode, true);
			// 默认选中的节点显示差异
			getPageCache().put(DIFF_IDS, SerializationUtils.toJsonString(ids));
			getPageCache().put(ADD_TREE_NODE, SerializationUtils.toJsonString(addTreeNode));
			getPageCache().put(REMOVE_TREE_NODE, SerializationUtils.toJsonString(removeTreeNode));
			getPageCache().put(EDIT_TREE_NODE, SerializationUtils.toJsonString(editTreeNode));
			getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
			// Stores "1" to mark the expanded state, so a later showdiff switch keeps the tree
			// expanded.
			getPageCache().put(CURRENT_STATUS, "1");
			treeView.addNode(rootNode);
			treeView.focusNode(rootNode);
			// The root is checked and its descendants are listed in the grid on first display.
			treeView.checkNode(rootNode);
			setEntryEntity(rootNode);
		}
	}

	/**
	 * A number parameter is cached even when the tree is skipped, so getUrlParams can build the
	 * file path from it.
	 */
	private void loadMetadata() {
		// 获取xml数据
		FormShowParameter parameter = getView().getFormShowParameter();
		String baseDym = (String) parameter.getCustomParam("baseDym");
		String lastDym = (String) parameter.getCustomParam("lastDym");
		String isShowTree = (String) parameter.getCustomParam("isNotShowTree");
		String formNumber = (String) parameter.getCustomParam("number");
		if (StringUtils.isNotBlank(formNumber)) {
			getPageCache().put("number", formNumber);
		}
		// With the tree disabled no comparison runs, and xmlCompare stays null.
		if (Boolean.parseBoolean(isShowTree)) {
			return;
		}
		String metaType = (String) parameter.getCustomParam("metaType");
		// 表单和页面统称为页面
		if(StringUtils.equals("page", metaType) || StringUtils.isBlank(metaType)){
			getPageCache().put("metaType", "page");
			loadFormMetadata(lastDym, baseDym);
		}else if(StringUtils.equals("app", metaType)){
			loadAppMetadata(lastDym, baseDym);
			getPageCache().put("metaType", metaType);
		}
	}

	/**
	 * Runs the comparison twice. The result with true is cached under INIT_DC_TREE and drives the
	 * differences-only tree; the result with false goes under ALL_DC_TREE and drives the full
	 * tree.
	 */
	private void loadFormMetadata(String lastDym, String baseDym) {
		try {
			// 初始化xmlCompare
			xmlCompare = XmlCompareFactory.get("XmlFormMetadata");
			// 获取树型节点集合
			List<DcTreeNode> dcTreeNodes = xmlCompare.compareToNode(lastDym, baseDym, true);
			List<DcTreeNode> dcTreeNodes1 = xmlCompare.compareToNode(lastDym, baseDym, false);
			// 判断是不是布局方案
			XmlFormMetadata xmlFormMetadata = (XmlFormMetadata) xmlCompare;
			FormMetadata formMetadata = xmlFormMetadata.getForm().getBaseSerializer().getFormMetadata();
			// A layout scheme is recognised when the form metadata id differs from its entity id.
			if (!StringUtils.equals(formMetadata.getId(), formMetadata.getEntityId())) {
				getPageCache().put(IS_LAYOUT, SUCCESS);
				xmlFormMetadata.setLayout(true);
			}
			// 初始化树
			getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
			getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes1));
		} catch (Exception e) {
			log.error(e);
			getView().showTipNotification(
					ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetaDataLogDiffPlugin_0", "sys-ricc-platform"));
			getPageCache().put("exception", "true");
		}
	}

	/**
	 * Follows the same flow as loadFormMetadata for application metadata, without the layout
	 * check.
	 */
	private void loadAppMetadata(String lastDym, String baseDym) {
		try {
			// 初始化xmlCompare
			xmlCompare = XmlCompareFactory.get("XmlAppMetadata");
			// 获取树型节点集合
			List<DcTreeNode> dcTreeNodes = xmlCompare.compareToNode(lastDym, baseDym, true);
			List<DcTreeNode> dcTreeNodes1 = xmlCompare.compareToNode(lastDym, baseDym, false);
			// 初始化树
			getPageCache().put(INIT_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes));
			getPageCache().put(ALL_DC_TREE, SerializationUtils.toJsonString(dcTreeNodes1));
		} catch (Exception e) {
			log.error(e);
			getView().showTipNotification(
					ResManager.loadKDString("当前XML文件格式异常，请重试。", "MetaDataLogDiffPlugin_0", "sys-ricc-platform"));
			getPageCache().put("exception", "true");
		}
	}

	/**
	 * Every rebuilt tree starts from a fresh root with an empty parent id and id, labelled with
	 * the cached name.
	 */
	private TreeNode getRootNode() {
		TreeNode rootNode = new TreeNode("", "", "");
		String name = getPageCache().get("name");
		if (StringUtils.isNotBlank(name)) {
			rootNode.setText(name);
		}else{
			rootNode.setText("");
		}
		rootNode.setIsOpened(true);
		return rootNode;
	}

	/**
	 * The returned tree becomes the current tree in TREE_NODE_CACHE.
	 */
	private TreeNode initTreeNode(boolean showDiff) {
		TreeNode rootNode = getLeftTreeNode(showDiff);
		getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(rootNode));
		return rootNode;
	}

	/**
	 * Memoized per mode. The first call builds the tree from the cached DC nodes and stores its
	 * JSON; later calls deserialize a new copy, so changes to a returned tree, such as its open
	 * state, are not written back here.
	 */
	private TreeNode getLeftTreeNode(boolean showDiff) {
		String initDcTree = getPageCache().get(INIT_DC_TREE);
		String allDcTree = getPageCache().get(ALL_DC_TREE);
		List<String> ids = new ArrayList<>(10);
		if (showDiff) {
			String diffTreeNode = getPageCache().get(DIFF_TREE_NODE);
			if (diffTreeNode != null) {
				return SerializationUtils.fromJsonString(diffTreeNode, TreeNode.class);
			}
			TreeNode rootNode = getTreeByDiff(initDcTree, true);
			getPageCache().put(DIFF_TREE_NODE, SerializationUtils.toJsonString(rootNode));
			return rootNode;
		} else {
			String allTreeNode = getPageCache().get(ALL_TREE_NODE);
			if (allTreeNode != null) {
				return SerializationUtils.fromJsonString(allTreeNode, TreeNode.class);
			}
			TreeNode rootNode = getTreeByDiff(allDcTree, false);
			// Only the full tree records its leaf ids, under ALL_IDS. getChildList also marks
			// every node opened before the tree is cached.
			getChildList(rootNode, ids);
			getPageCache().put(ALL_TREE_NODE, SerializationUtils.toJsonString(rootNode));
			getPageCache().put(ALL_IDS, SerializationUtils.toJsonString(ids));
			return rootNode;
		}
	}

	/**
	 * Each top-level DC node is converted with the same onlyDiff option and hung directly under
	 * the root; a blank input gives a root alone.
	 */
	private TreeNode getTreeByDiff(String initDcTree, boolean showDiff) {
		TreeNode rootNode = getRootNode();
		DcTreeNodeUtil.BuildTreeOption option = new DcTreeNodeUtil.BuildTreeOption();
		option.setOnlyDiff(showDiff);
		if (StringUtils.isNotBlank(initDcTree)) {
			List<DcTreeNode> dcTree = SerializationUtils.fromJsonStringToList(initDcTree, DcTreeNode.class);
			for (DcTreeNode node : dcTree) {
				TreeNode formNode = DcTreeNodeUtil.buildTreeNode(node, option);
				rootNode.addChild(formNode);
			}
		}
		return rootNode;
	}

	/**
	 * Enter either starts a new search or steps to the next match of the previous one.
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// 获取文本框里的文本
		String searchText = evt.getText();
		String text = getPageCache().get(SEARCH_TEXT);
		TreeView treeView = getView().getControl(TREE_VIEW);
		// Repeating the same text walks through the cached matches instead of searching again.
		if (searchText.equals(text)) {
			String list = getPageCache().get(NODE_LIST);
			List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(list, TreeNode.class);
			if (nodeList.size() < 1) {
				getView().showTipNotification(
						ResManager.loadKDString("已完成搜索，没有找到搜索项", "MetaDataLogDiffPlugin_1", "sys-ricc-platform"));
				return;
			}
			// SEARCH_INDEX holds the next position and wraps to 0 past the end. With 3 matches, a
			// new search focuses 0, then repeated presses focus 1, 2 and 0, storing 1, 2, 3 and 1.
			int index = Integer.parseInt(getPageCache().get(SEARCH_INDEX));
			if (index >= nodeList.size()) {
				index = 0;
			}
			TreeNode treeNode = nodeList.get(index);
			treeView.focusNode(treeNode);
			getPageCache().put(SEARCH_INDEX, String.valueOf(index + 1));
		} else {
			// New text is matched against the tree currently shown, so results follow the showdiff
			// and combofield state. Text and matches are cached even when nothing matches, so
			// pressing Enter again shows the not-found tip again.
			String node = getPageCache().get(TREE_NODE_CACHE);
			TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
			// 新建一个list用作递归的载体
			List<TreeNode> selectNodes = new ArrayList<>(10);
			// 递归得到所有根据搜索名称可以查到的节点
			List<TreeNode> nodeList = treeNode.getTreeNodeListByText(selectNodes, searchText, 100);
			getPageCache().put(SEARCH_TEXT, searchText);
			getPageCache().put(NODE_LIST, SerializationUtils.toJsonString(nodeList));
			if (nodeList.size() < 1) {
				getView().showTipNotification(
						ResManager.loadKDString("已完成搜索，没有找到搜索项", "MetaDataLogDiffPlugin_1", "sys-ricc-platform"));
				return;
			}
			// 聚焦第一个节点
			TreeNode selectTree = nodeList.get(0);
			// 存储下标
			getPageCache().put(SEARCH_INDEX, String.valueOf(1));
			treeView.focusNode(selectTree);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData changeSet = e.getChangeSet()[0];
		// 根据属性key进行操作
		getPageCache().remove(SEARCH_TEXT);
		if (SHOW_DIFF.equals(propertyName)) {
			Boolean showDiff = (Boolean) changeSet.getNewValue();
			TreeNode rootNode = initTreeNode(showDiff);
			// 1.变更节点的时候，保持折叠或者展开的状态
			String currentStatus = getPageCache().get(CURRENT_STATUS);
			// The new tree adopts the current expand or collapse state; initTreeNode has already
			// made it the current tree.
			setNodeIsOpen(rootNode, StringUtils.equals("1", currentStatus));
			refreshTree(rootNode, showDiff);
			// This is set after refreshTree, so the first change never prunes. Later refreshes
			// with showdiff off reduce the checked nodes to DIFF_IDS.
			getPageCache().put(IS_CHANGE, "1");
		} else if (COMBO_FIELD.equals(propertyName)) {
			// The values add, remove and edit rebuild a partial tree from the matching cached
			// leaves, and any other value restores the full differences tree, expanded. When the
			// chosen list is not cached, rootNode stays null and the shown tree is left as it is;
			// a cached empty list gives a root alone.
			String type = (String) changeSet.getNewValue();
			TreeNode rootNode = null;
			if (StringUtils.equals("add", type)) {
				String addIds = getPageCache().get(ADD_TREE_NODE);
				if (StringUtils.isNotBlank(addIds)) {
					List<TreeNode> addTreeNode = SerializationUtils.fromJsonStringToList(addIds, TreeNode.class);
					rootNode = buildTree(addTreeNode);
				}
			} else if (StringUtils.equals("remove", type)) {
				String removeIds = getPageCache().get(REMOVE_TREE_NODE);
				if (StringUtils.isNotBlank(removeIds)) {
					List<TreeNode> removeTreeNode = SerializationUtils.fromJsonStringToList(removeIds, TreeNode.class);
					rootNode = buildTree(removeTreeNode);
				}
			} else if (StringUtils.equals("edit", type)) {
				String editIds = getPageCache().get(EDIT_TREE_NODE);
				if (StringUtils.isNotBlank(editIds)) {
					List<TreeNode> editTreeNode = SerializationUtils.fromJsonStringToList(editIds, TreeNode.class);
					rootNode = buildTree(editTreeNode);
				}
			} else {
				rootNode = initTreeNode(true);
				setNodeIsOpen(rootNode, true);
			}
			if(rootNode != null){
				// buildTree does not cache its result, so the tree is stored here as the current
				// tree for search, clicks and expand/collapse.
				getCurrentTreeIds(rootNode);
				getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(rootNode));
				refreshTree(rootNode, true);
			}
		}
	}

	/**
	 * Collects every id in the tree, including the root's, in post-order under CURRENT_TREE_IDS.
	 */
	private void getCurrentTreeIds(TreeNode rootNode) {
		List<String> currentIds = new ArrayList<>(10);
		getChild(rootNode, currentIds);
		getPageCache().put(CURRENT_TREE_IDS, SerializationUtils.toJsonString(currentIds));
	}

	/**
	 * Nothing reaches the tree view when SELECT_TREE_NODES is blank, which is the case until
	 * afterBindData has cached it.
	 */
	private void refreshTree(TreeNode rootNode, Boolean showDiff) {
		TreeView treeView = getView().getControl(TREE_VIEW);
		// 1.删除不匹配的ids
		String nodes = getPageCache().get(SELECT_TREE_NODES);
		if (StringUtils.isNotBlank(nodes)) {
			List<TreeNode> selectTreeNodes = SerializationUtils.fromJsonStringToList(nodes, TreeNode.class);
			if (getPageCache().get(IS_CHANGE) != null && !showDiff) {
				deleteIds(selectTreeNodes);
			}
			// 2.更新树
			treeView.addNode(rootNode);
			treeView.updateNode(rootNode);
			// 3.动态checkedNode
			if (!selectTreeNodes.isEmpty()) {
				// Only the listed nodes are checked, without cascading to their children.
				treeView.checkNodesWithoutChild(selectTreeNodes);
			}
			// The pruned list is written back, so nodes dropped here stay unchecked in every later
			// refresh.
			getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
		}
	}

	/**
	 * Keeps only nodes whose id is among the diff tree's leaf ids. With DIFF_IDS [B, C] and the
	 * list [B, C, A, root], only B and C remain.
	 */
	private void deleteIds(List<TreeNode> list) {
		String ids = getPageCache().get(DIFF_IDS);
		List<String> diffIds = SerializationUtils.fromJsonStringToList(ids, String.class);
		list.removeIf(treeNode -> !diffIds.contains(treeNode.getId()));
	}

	/**
	 * Applies the same open flag depth-first to the node and all of its descendants.
	 */
	private void setNodeIsOpen(TreeNode treeNode, boolean isOpen) {
		if (treeNode.getChildren() != null) {
			for (TreeNode node : treeNode.getChildren()) {
				setNodeIsOpen(node, isOpen);
			}
		}
		treeNode.setIsOpened(isOpen);
	}

	/**
	 * Collects only leaf ids.
	 */
	private void getChildList(TreeNode treeNode, List<String> ids) {
		getChildList(treeNode, null, ids, null, null, null, null);
	}

	private void getChildList(TreeNode treeNode, List<String> ids, List<TreeNode> addList, List<TreeNode> removeList,
			List<TreeNode> editList, List<TreeNode> treeNodeList) {
		getChildList(treeNode, null, ids, addList, removeList, editList, treeNodeList);
	}

	/**
	 * A leaf is a node whose children list is null; a node with an empty list counts as a branch.
	 * Null list arguments are skipped, which lets the overloads share one walk.
	 */
	private void getChildList(TreeNode treeNode, List<TreeNode> treeNodes, List<String> ids, List<TreeNode> addList,
			List<TreeNode> removeList, List<TreeNode> editList, List<TreeNode> treeNodeList) {
		if (treeNode.getChildren() != null) {
			for (TreeNode node : treeNode.getChildren()) {
				getChildList(node, treeNodes, ids, addList, removeList, editList, treeNodeList);
			}
		} else {
			if (treeNodes != null) {
				treeNodes.add(treeNode);
			}
			if (ids != null) {
				ids.add(treeNode.getId());
			}
			// Classification goes purely by colour string, so a leaf with any other colour lands
			// only in ids.
			if (addList != null && NODE_COLOR_ADD.equals(treeNode.getColor())) {
				addList.add(treeNode);
			}
			if (removeList != null && NODE_COLOR_REMOVE.equals(treeNode.getColor())) {
				removeList.add(treeNode);
			}
			if (editList != null && NODE_COLOR_EDIT.equals(treeNode.getColor())) {
				editList.add(treeNode);
			}
		}
		// Every visited node is marked opened as a side effect and appended after its children,
		// which gives post-order.
		treeNode.setIsOpened(true);
		if (treeNodeList != null) {
			treeNodeList.add(treeNode);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Both keys of each expand or collapse pair lead to the same handler, which tells them
		// apart by key.
		switch (key) {
		case UNFOLD:
		case UNFOLD_VECTOR:
		case COLLAPSE:
		case COLLAPSE_VECTOR:
			unfoldOrCollapseNode(key);
			break;
		default:
			break;
		}
	}

	/**
	 * Works on the cached current tree. Either collapse key closes every node, shows the unfold
	 * controls and stores "0"; either unfold key does the opposite and stores "1". The open state
	 * is only pushed to the view, not written back to TREE_NODE_CACHE.
	 */
	private void unfoldOrCollapseNode(String key) {
		String node = getPageCache().get(TREE_NODE_CACHE);
		if(StringUtils.isNotBlank(node)){
			TreeNode treeNode = SerializationUtils.fromJsonString(node, TreeNode.class);
			// The showdiff value decides whether refreshTree prunes the checked nodes.
			boolean showDiff = (boolean) getModel().getValue(SHOW_DIFF);
			if (!UNFOLD.equals(key) && !UNFOLD_VECTOR.equals(key)) {
				getView().setVisible(true, UNFOLD, UNFOLD_VECTOR);
				getView().setVisible(false, COLLAPSE, COLLAPSE_VECTOR);
				getPageCache().put(CURRENT_STATUS, "0");
				setNodeIsOpen(treeNode, false);
			} else {
				getView().setVisible(false, UNFOLD, UNFOLD_VECTOR);
				getView().setVisible(true, COLLAPSE, COLLAPSE_VECTOR);
				getPageCache().put(CURRENT_STATUS, "1");
				setNodeIsOpen(treeNode, true);
			}
			refreshTree(treeNode, showDiff);
		}
	}

	/**
	 * The last version goes in as the merge side and the base version as the base side. The
	 * comparison page receives everything through the query built by getUrlParams.
	 */
	private void handleXmlToIframe(String mergeXml, String baseXml) {
		IFrame frame = getView().getControl(IFRAME);
		String urlParams = getUrlParams(mergeXml, baseXml);
		String url = "devtools/built-compare/gitResolve.html?";
		frame.setSrc(url + urlParams);
	}

	/**
	 * Builds key#value pairs joined by &. Both XML documents pass through Encrypters.encode before
	 * they are placed in the URL.
	 */
	private String getUrlParams(String mergeXml, String baseXml) {
		String uuid = "test";
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String filePath = null;
		String number = getPageCache().get("number");
		// The file path is "/" plus getNumber() when a number is cached, otherwise the filePath
		// parameter. Both commit ids are then appended with $$ separators, so number demo_form
		// with commits a1 and b2 gives /demo_form$$a1$$b2, and a missing commit id appears as the
		// text null.
		if (StringUtils.isNotBlank(number)) {
			filePath = "/" + getNumber();
		} else {
			filePath = (String) parameter.getCustomParam("filePath");
		}
		String personalgitrepository = "";
		String oldCommitId = (String) parameter.getCustomParam("oldCommitId");
		String newCommitId = (String) parameter.getCustomParam("newCommitId");
		filePath = filePath + "$$" + oldCommitId + "$$" + newCommitId;
		String type = "log";
		String gitrepository = Encrypters.encode(mergeXml);
		String projectURL = Encrypters.encode(baseXml);
		String id = (String) getView().getFormShowParameter().getCustomParam("id");
		String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
		String pageId = getView().getPageId();
		boolean isSave = false;
		return "uuid#" + uuid + "&pageid#" + pageId + "&projecturl#" + projectURL + "&gitrepository#" + gitrepository
				+ "&personalgitrepository#" + personalgitrepository + "&filepath#" + filePath + "&id#" + id
				+ "&bizappid#" + bizAppId + "&type#" + type + "&issave#" + isSave;
	}

	/**
	 * A number parameter is returned as given. Otherwise the cached metadata number gets .dym for
	 * page or blank metaType and .app for app, so cached bd_demo with blank metaType gives
	 * bd_demo.dym; any other metaType yields an empty string.
	 */
	private String getNumber(){
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String name = (String) parameter.getCustomParam("number");
		if(StringUtils.isNotBlank(name)){
			return name;
		}
		String type = (String) parameter.getCustomParam("metaType");
		if(StringUtils.isBlank(type) || StringUtils.equals(type, "page")){
			name = getPageCache().get("number") + ".dym";
		} else if (StringUtils.equals(type, "app")) {
			name = getPageCache().get("number") + ".app";
		} else {
			name = "";
		}
		return name;
	}


	/**
	 * Builds a partial tree holding the given leaves plus the ancestors they need, copied from the
	 * DIFF_TREE snapshot. A leaf whose id is already present is skipped, so duplicates in the list
	 * are added once.
	 */
	private TreeNode buildTree(List<TreeNode> nodes) {
		TreeNode rootNode = getRootNode();
		String leftTree = getPageCache().get(DIFF_TREE);
		TreeNode leftRoot = SerializationUtils.fromJsonString(leftTree, TreeNode.class);
		for (TreeNode node : nodes) {
			String parentId = node.getParentid();
			String id = node.getId();
			String text = node.getText();
			TreeNode treeNode = rootNode.getTreeNode(id);
			if (null == treeNode) {
				// The copy keeps colour, long text and data, so the grid can still list the leaf's
				// properties when it is clicked.
				TreeNode curNode = new TreeNode(parentId, id, text);
				curNode.setIsOpened(true);
				curNode.setColor(node.getColor());
				curNode.setLongText(node.getLongText());
				curNode.setData(node.getData());
				this.assembleSelectNode(leftRoot, rootNode, curNode);
			}
		}
		return rootNode;
	}

	/**
	 * Attaches curNode under its parent if that parent already exists in the new tree. Otherwise
	 * it copies the parent from the left tree (id, text and colour, but no data), puts curNode
	 * under the copy and repeats with the copy, stopping at the first ancestor already present.
	 * Example: for leaf C under branch A, A is missing, so A is copied with C and then looked up
	 * in turn; a later leaf D under A finds A and is attached directly.
	 */
	private void assembleSelectNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode) {
		String parentId = curNode.getParentid();
		TreeNode parentNode = rightRoot.getTreeNode(parentId);
		if (null == parentNode) {
			parentNode = leftRoot.getTreeNode(parentId);
			String parentid = parentNode.getParentid();
			TreeNode treeNode = new TreeNode(parentid, parentNode.getId(), parentNode.getText());
			treeNode.setColor(parentNode.getColor());
			treeNode.addChild(curNode);
			treeNode.setIsOpened(true);
			this.assembleSelectNode(leftRoot, rightRoot, treeNode);
		} else {
			parentNode.addChild(curNode);
		}
	}

	/**
	 * Looks the clicked id up in the cached current tree. A null id is ignored, and an id not
	 * found there leaves the grid unchanged because setEntryEntity returns on null.
	 */
	public void treeNodeClick(TreeNodeEvent evt) {
		String treeCache = getPageCache().get(TREE_NODE_CACHE);
		TreeNode treeNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
		String nodeId = (String) evt.getNodeId();
		if (nodeId == null) {
			return;
		}
		TreeNode node = treeNode.getTreeNode(nodeId);
		this.setEntryEntity(node);
	}

	/**
	 * Stores the ids of the checked nodes, in the same order, under SELECT_TREE_INDEX.
	 */
	private void createIndex(List<TreeNode> selectTreeNodes) {
		List<String> index = new ArrayList<>(selectTreeNodes.size());
		selectTreeNodes.forEach(node -> index.add(node.getId()));
		getPageCache().put(SELECT_TREE_INDEX, SerializationUtils.toJsonString(index));
	}

	/**
	 * Post-order walk that adds the node's own id after those of its descendants.
	 */
	private void getChild(TreeNode treeNode, List<String> list) {
		if (treeNode.getChildren() != null) {
			for (TreeNode node : treeNode.getChildren()) {
				getChild(node, list);
			}
		}
		list.add(treeNode.getId());
	}

	/**
	 * Rows are counted first so that exactly that many are created in one batch. A null property
	 * list counts as 1 row, a non-empty list as its size, and an empty list as none.
	 */
	private void setEntryEntity(TreeNode node) {
		if (node == null) {
			return;
		}
		// 判断是否有子节点
		boolean isLeaf = node.getChildren() != null && !node.getChildren().isEmpty();
		// 记录分录行数
		int size = 0;
		// isLeaf is true when the node has at least one child, and it changes which descendants
		// traversalTreeNode keeps.
		Map<TreeNode, List<Map<String, String>>> childProperties = getChildProperties(node, isLeaf);
		for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
			if (entry.getValue() == null) {
				size += 1;
			} else if (!entry.getValue().isEmpty()) {
				size += entry.getValue().size();
			}
		}
		// Old rows are always cleared, so a node with nothing to show leaves an empty grid.
		getModel().deleteEntryData(ENTRY_ENTITY);
		if (size == 0) {
			return;
		}
		getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
		getModel().beginInit();
		fillEntryProperty(childProperties);
		getModel().endInit();
		getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * Walks the entries in insertion order with a running row offset. A null list takes one row;
	 * otherwise the node takes as many rows as its list has, for example rows 0–1, 2 and 3–5 in
	 * the traversalTreeNode example.
	 */
	private void fillEntryProperty(Map<TreeNode, List<Map<String, String>>> childProperties) {
		int index = 0;
		EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
		// 设置差异化颜色
		List<CellStyle> cellStyles = new ArrayList<>(childProperties.size());
		for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
			TreeNode node = entry.getKey();
			List<Map<String, String>> value = entry.getValue();
			setSimpleProperty(value, cellStyles, node, index);
			if (value == null) {
				index++;
			} else {
				index += value.size();
			}
		}
		// 设置差异化颜色
		entryGrid.setCellStyle(cellStyles);
	}

	/**
	 * With no property list, only added or removed nodes get a row, holding just the element name.
	 * Otherwise each property map fills one row with element name, property name, current value
	 * and base value.
	 */
	private void setSimpleProperty(List<Map<String, String>> map, List<CellStyle> cellStyles, TreeNode node, int index) {
		String key = node.getText();
		if (map == null || map.isEmpty()) {
			if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
				getModel().setValue(ELEMENT_NAME, key, index);
				cellStyles.add(getCellStyle(index, node));
			}
		} else {
			for (int i = 0; i < map.size(); i++) {
				Map<String, String> property = map.get(i);
				String propertyName = property.get("name");
				String caption = property.get("caption");
				if (StringUtils.isNotBlank(caption)) {
					// A non-blank caption is appended in full-width parentheses, so name width
					// with caption Width gives width（Width）.
					propertyName = String.format("%s（%s）", propertyName, caption);
				}
				// Only the element-name cell is coloured, in the node's colour, on every row of
				// the node.
				CellStyle cellStyle = getCellStyle(i + index, node);
				cellStyles.add(cellStyle);
				String baseValue = property.get("baseValue");
				String currValue = property.get("currValue");
				getModel().setValue(ELEMENT_NAME, key, i + index);
				getModel().setValue(PROPERTY_NAME, propertyName, i + index);
				getModel().setValue(CURRENT, currValue, i + index);
				getModel().setValue(TARGET, baseValue, i + index);
			}
		}
	}

	private CellStyle getCellStyle(int row, TreeNode node) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setForeColor(node.getColor());
		cellStyle.setFieldKey(ELEMENT_NAME);
		cellStyle.setRow(row);
		return cellStyle;
	}

	/**
	 * A LinkedHashMap keeps the visit order, which fixes the row order in the grid.
	 */
	private Map<TreeNode, List<Map<String, String>>> getChildProperties(TreeNode node, boolean isLeaf) {
		// 获取子节点的孩子 获取子节点的属性
		Map<TreeNode, List<Map<String, String>>> properties = new LinkedHashMap<>(16);
		traversalTreeNode(node, properties, isLeaf, 0);
		return properties;
	}

	// 递归遍历节点
	private void traversalTreeNode(TreeNode node, Map<TreeNode, List<Map<String, String>>> properties, boolean isLeaf,
			int index) {
		// Pre-order walk. With isLeaf true, added or removed nodes keep their properties only at
		// the starting node, deeper ones are stored with null for one name-only row, and edited
		// nodes are kept when they have properties. With isLeaf false a node is kept only if it
		// has properties. Example: clicked P (orange, 2 properties) with children X (green, no
		// data) and Y (orange, 3 properties) gives P→2, X→null, Y→3, six rows.
		if (node == null) {
			return;
		}
		String key = node.getText();
		Object data = node.getData();
		// Node data is taken as the list of property maps, read by their name, caption, baseValue
		// and currValue keys.
		List<Map<String, String>> map = data == null ? null : (List<Map<String, String>>) data;
		if (isLeaf) {
			if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
				if (index == 0) {
					properties.put(node, map);
				} else {
					properties.put(node, null);
				}
			} else if (map != null && !map.isEmpty() && NODE_COLOR_EDIT.equals(node.getColor())) {
				properties.put(node, map);
			}
		} else {
			if (map != null && !map.isEmpty()) {
				properties.put(node, map);
			}
		}
		// Children get index values by sibling position, always 1 or more, so only the starting
		// node is ever at 0.
		index = index + 1;
		if (node.getChildren() == null) {
			return;
		}
		for (TreeNode treeNode : node.getChildren()) {
			traversalTreeNode(treeNode, properties, isLeaf, index);
			index = index + 1;
		}
	}

	/**
	 * Selecting the compare tab reloads the iframe from the original show parameters each time,
	 * independent of the tree state.
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		if (COMPARE.equals(tabKey)) {
			String baseDym = (String) getView().getFormShowParameter().getCustomParam("baseDym");
			String lastDym = (String) getView().getFormShowParameter().getCustomParam("lastDym");
			this.handleXmlToIframe(lastDym, baseDym);
		}
	}
}
