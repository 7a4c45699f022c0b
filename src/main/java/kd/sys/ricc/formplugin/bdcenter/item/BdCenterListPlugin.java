/*
 * Runs a tree list of base data items. The list is sorted by the order field and shows only items
 * whose group is enabled. The integration-sync operation needs exactly one selected row and view
 * permission on that item's page; after it succeeds, a modal scheme-selection bill form opens. The
 * migration operation runs entirely inside beforeDoOperation: it loads the selected items, rejects
 * preset or already migrated ones, and turns their group paths and the items into config-tree
 * nodes and config items. It saves everything in one transaction and then shows the outcome in a
 * non-modal result form. Clicking an item's number opens the form or list that the item points to.
 */
package kd.sys.ricc.formplugin.bdcenter.item;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.AbstractRiccTreeListPlugin;

/**
 * 基础数据中心 列表
 */

public class BdCenterListPlugin extends AbstractRiccTreeListPlugin {

	/**
	 * Logger written to only when saving during migration throws.
	 */
	private static final Log log = LogFactory.getLog(BdCenterListPlugin.class);

	/**
	 * VIEW is compared both with the operation key in beforeDoOperation and with the lower-cased
	 * bill status name in beforeShowBill.
	 */
	private static final String VIEW = "view";
	private static final String ISMIGRATION = "ismigration";
	private static final String PAGEENTERPARAM = "pageenterparam";
	private static final String DATAMIGRATION = "datamigration";
	private static final String ORDERFIELD = "orderfield";
	private static final String ISPRESET = "ispreset";
	private static final String FULLNAME = "fullname";
	private static final String PARENT = "parent";

	@Override
	public void initialize() {
		// The sort order is put into the query parameters only when the tree model is a
		// TreeListModel, because getQueryParas and setQueryParas belong to that class; any other
		// model keeps its default order.
		ITreeModel treeModel = this.getTreeModel();
		if (treeModel instanceof TreeListModel) {
			TreeListModel treeListModel = (TreeListModel) treeModel;
			Map<String, Object> queryParas = treeListModel.getQueryParas();
			queryParas.put("order", ORDERFIELD + " asc");
			treeListModel.setQueryParas(queryParas);
		}
		// 集成同步信息未配置，则禁用该按钮
		boolean iscConfigOk = SysParaUtil.isIscConfigOk();
		// The sync button follows the integration configuration state on every initialize, and its
		// tips are cleared only once the configuration is complete.
		this.getView().setEnable(iscConfigOk, new String[] { "isc_sync" });
		if (iscConfigOk){
			// 配置完成后清除按钮的tips
			FormViewUtil.cleanButtonTips("isc_sync",this.getView());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The page cache key acts as a show-once flag for this page instance; the stored value "0"
		// only marks that the flag is present, so later rebinds skip the notification.
		if (getPageCache().get("hasShowUpgradeMsg") == null) {
			String tip = "为便于用户操作，基础数据中心和基础配置中心将进行合并，将于后续版本完全隐藏基础数据中心。预置基础数据项已全部迁移到基础配置中心，请您参考社区文章（https://community.example/link/s/doc01）进行手工新增基础数据项的迁移";
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString(tip, "BdCenterListPlugin_12", "sys-ricc-platform", new Object[0]));
			getPageCache().put("hasShowUpgradeMsg", "0");
			}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		// Rows are restricted to items whose group enable flag equals "1", on top of the filters
		// already in the event.
		filters.add(new QFilter("group.enable", "=", "1"));
		// 按分组顺序排序
		e.setOrderBy("orderfield asc");
	}

	/**
	 * 操作前校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The cast assumes the operation source is a FormOperate, which the operation key is read
		// from.
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		ListSelectedRowCollection selectedRows = getSelectedRows();
		int size = selectedRows.size();
		if (StringUtils.equals("isc_sync", opKey)) {
			// Sync accepts exactly one row, so both an empty selection and a multiple selection
			// cancel the operation with the same tip.
			if (size != 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("只能选择一条记录。", "BdCenterListPlugin_1", "sys-ricc-platform", new Object[0]));
				args.setCancel(true);
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			// Permission is checked against the page bound to the selected item, not the item
			// itself; see isHasPermission.
			if (!isHasPermission(primaryKeyValue)) {
				this.getView()
						.showMessage(String.format(ResManager.loadKDString("您没有【%s】的查看权限，无法进行集成同步请联系管理员授权后操作。",
								"BdCenterListPlugin_2", "sys-ricc-platform", new Object[0]), selectedRow.getName()));
				args.setCancel(true);
			}
		} else if (VIEW.equals(opKey)) {
			// View is cancelled only above one row; an empty selection passes through here
			// unchanged.
			if (size > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("只能选择一条记录。", "BdCenterListPlugin_1", "sys-ricc-platform", new Object[0]));
				args.setCancel(true);
			}
		} else if (StringUtils.equals(opKey, DATAMIGRATION)) {
			// Migration runs here in the before-hook with the selected rows; when the checks pass,
			// the operation itself is not cancelled.
			baseDataMigration(args, selectedRows);
		}
	}

	/**
	 * 基础数据迁移
	 *
	 * @param e
	 * @param selectedRows
	 */
	private void baseDataMigration(BeforeDoOperationEventArgs e, ListSelectedRowCollection selectedRows) {
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		// 基础数据项基本信息
		MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType("ricc_basedata_item");
		// Full objects are loaded because the conversion reads group, page and scheme entries, and
		// these same objects are saved again with their migrated flag.
		DynamicObject[] baseDataItems = BusinessDataServiceHelper.load(primaryKeyValues, baseDataEntityType);
		// 预置数据和已迁移数据不支持迁移
		if (!beforeMigrationCheck(e, baseDataItems)) return;
		//执行迁移,把基础数据部分的内容迁移到配置中心
		HashMap<String, Object> migrationResult = this.migration(baseDataItems);
		//迁移结果页面呈现
		afterMigration(baseDataItems, migrationResult);
	}

	/**
	 * 迁移前校验数据
	 * @param e
	 * @param baseDataItems
	 * @return
	 */
	private boolean beforeMigrationCheck(BeforeDoOperationEventArgs e, DynamicObject[] baseDataItems) {
		// Collects preset item names and migrated item names into separate full-width-comma lists.
		// The migrated flag is read only for non-preset items, so an item lands in at most one
		// list. With items A (preset) and B (not preset, migrated), presettingStr becomes "A，" and
		// migratedStr becomes "B，".
		StringBuilder presettingStr = new StringBuilder();
		StringBuilder migratedStr = new StringBuilder();
		for (int i = 0; i < baseDataItems.length; i++) {
			DynamicObject baseData = baseDataItems[i];
			boolean isPreset = baseData.getBoolean(ISPRESET);

			if (isPreset) {
				presettingStr.append(baseData.get("name")).append('，');
			}else {
				boolean isMigration = baseData.getBoolean(ISMIGRATION);
				if (isMigration) {
					migratedStr.append(baseData.get("name")).append('，');
				}
			}
		}
		if (presettingStr.length() > 0) {
			// The trailing separator is removed before formatting, so "A，B，" is shown as "A，B".
			presettingStr.deleteCharAt(presettingStr.lastIndexOf("，"));
			getView().showTipNotification(String.format(ResManager.loadKDString("【%s】为预置数据，不允许升级迁移", "BdCenterListPlugin_8", "sys-ricc-platform",
					new Object[0]), presettingStr));
			e.setCancel(true);
			return false;
		}
		// This is reached only when no selected item is preset, so the preset message takes
		// priority when both cases occur.
		if (migratedStr.length() > 0) {
			migratedStr.deleteCharAt(migratedStr.lastIndexOf("，"));
			getView().showTipNotification(String.format(ResManager.loadKDString("基础数据项【%s】已升级迁移，不允许重复升级迁移数据",
					"BdCenterListPlugin_9", "sys-ricc-platform", new Object[0]), migratedStr));
			return false;
		}
		return true;
	}

	/**
	 * 进行迁移
	 * 1、迁移分组节点，2、迁移配置项，3、把基础数据项的是否迁移字段设置为是
	 */
	private HashMap<String, Object> migration(DynamicObject[] baseDataItems) {
		// Both maps are keyed by the group full name in the current locale, and the conversion
		// below matches base data groups to config groups by that text.
		HashMap<String, DynamicObject> allConfigTreeMap = getAllConfigTreeMap();
		HashMap<String, DynamicObject> allBaseDataTreeMap = getAllBaseDataTreeMap();
		//存放迁移结果
		HashMap<String, Object> migrationResult = new HashMap<>(3);
		List<DynamicObject> newConfigItemList = new ArrayList<>(10);
		// 获取本次迁移待添加分组节点
		List<DynamicObject> newConfigItemsTreeList = new ArrayList<>(10);
		// 基础数据分组节点集合（每个节点长名称以完整名称拆分转换，获取各级分组）
		Set<String> baseTreeSet = new LinkedHashSet<>();
		List<Object> formMetasNumber = new ArrayList<>(10);
		for (DynamicObject baseDataItem : baseDataItems) {
			// 基础数据项分组
			DynamicObject dataGroup = (DynamicObject) baseDataItem.get("group");
			// 分组完整名字
			String fullName = dataGroup.getLocaleString(FULLNAME).getLocaleValue();
			String[] longNameArr = fullName.split("\\.");
			StringBuilder treeName = new StringBuilder();
			for (int i = 0; i < longNameArr.length; i++) {
				String tree = longNameArr[i];
				if (i != 0) treeName.append('.');
				treeName.append(tree);
				baseTreeSet.add(treeName.toString());
			}
			DynamicObject page = (DynamicObject) baseDataItem.get("page");
			formMetasNumber.add(page.get("number"));
		}
		HashMap<Object,DynamicObject> baseDataFormMetaMap = getBaseDataFormMetaMap(formMetasNumber);// 本地环境映射关系
		// 判断待添加分组节点是否已存在，将不存在的分组节点转换为配置分组
		for (String name : baseTreeSet) {
			// Each new node is put into allConfigTreeMap right away. Its children can then find it
			// as parent, and getTreeOrder counts it when ordering later siblings.
			if (!allConfigTreeMap.containsKey(name)) {
				DynamicObject configTree = baseDataTreeConvertConfigTree(allBaseDataTreeMap.get(name), allConfigTreeMap);
				newConfigItemsTreeList.add(configTree);
				// 把新添加的分组添加至已存在配置分组集合
				allConfigTreeMap.put(configTree.getLocaleString("fullname").getLocaleValue(),configTree);
			}
		}
		// 配置分组数据项排序
		HashMap<Object, Object> itemGroupMappingMap = getItemGroupMappingMap();
		//记录配置项id和编码，用于判断是否和已存在配置项重复
		Map<Object, String> newConfigItemIdMap = new HashMap<>(16);
		// newConfigItemList is passed before the current item is added, so getConfigItemOrder
		// counts only earlier items of this run. The migrated flag is set in memory only and is
		// persisted by the save of baseDataItems below.
		for (DynamicObject baseDataItem : baseDataItems) {
			DynamicObject configItem = baseDataConvertConfigItem(itemGroupMappingMap, baseDataItem, allConfigTreeMap, newConfigItemList,
					baseDataFormMetaMap);
			newConfigItemList.add(configItem);
			newConfigItemIdMap.put(configItem.getPkValue(), configItem.getString("number"));
			baseDataItem.set(ISMIGRATION, 1);
		}
		StringBuilder errorMessage = new StringBuilder();
		// 判断待迁移配置项是否已存在
		QFilter qFilter = new QFilter("id", "in", newConfigItemIdMap.keySet());
		DynamicObject[] itemIds = BusinessDataServiceHelper.load("ricc_configitems", "id", qFilter.toArray());
		if (itemIds.length > 0) {
			StringBuilder number = new StringBuilder();
			for (DynamicObject id : itemIds) {
				number.append(newConfigItemIdMap.get(id.getPkValue())).append(',');
			}
			number.deleteCharAt(number.lastIndexOf(","));
			String msg = "编码为%1$s的数据项在配置中心已存在，请先在基础配置中心删除已升级的数据。";
			msg = ResManager.loadKDString(msg, "BdCenterListPlugin_14", "sys-ricc-platform", new Object[0]);
			errorMessage.append(String.format(msg, number));
		}
		if (errorMessage.length() == 0) {
			// Config tree nodes, config items and base items are saved in one transaction. When
			// either save result fails, its messages are appended; the tree errors are taken first
			// when both fail. The exception that follows is caught with everything else: its
			// detail is appended and the transaction is marked for rollback.
			try (TXHandle h1 = TX.required()) {//开启事务
				try {
					// 保存配置中心树
					OperationResult saveTreeResult = SaveServiceHelper.saveOperate("ricc_configtree",
							newConfigItemsTreeList.toArray(new DynamicObject[0]), OperateOption.create());
					// 保存配置中心配置项
					OperationResult saveItemResult = SaveServiceHelper.saveOperate("ricc_configitems", newConfigItemList.toArray(new DynamicObject[0]), OperateOption.create());
					// 保存基础数据项表单
					SaveServiceHelper.save(baseDataItems);
					if (!saveTreeResult.isSuccess() || !saveItemResult.isSuccess()) {
						if (!saveTreeResult.isSuccess()) {
							saveTreeResult.getAllErrorOrValidateInfo().forEach(l -> {
								errorMessage.append(l.getMessage());
							});
						} else {
							saveItemResult.getAllErrorOrValidateInfo().forEach(l -> {
								errorMessage.append(l.getMessage());
							});
						}
						throw new RiccBizException(ResManager.loadKDString("基础数据升级保存时发生异常", "BdCenterListPlugin_10", "sys-ricc-platform", new Object[0]));
					}
				} catch (Exception e1) {
					log.error(e1);
					errorMessage.append(CommonUtil.getExceptionDetailInfo(e1));
					h1.markRollback();// 异常时回滚事务
				}
			}
		}
		// afterMigration reads these two keys. An empty errorMessage means success.
		migrationResult.put("errorMessage", errorMessage.toString());
		migrationResult.put("newconfigitem", newConfigItemList);
		return migrationResult;
	}

	/**
	 * The full name is read directly as a String from the query row. A later row with the same
	 * full name replaces an earlier one in the map.
	 */
	private HashMap<String, DynamicObject> getAllConfigTreeMap() {
		HashMap<String, DynamicObject> configTreeMap= new HashMap<>(16);
		DynamicObjectCollection allConfigItemTree = QueryServiceHelper.query("ricc_configtree", "id,number,name,longnumber,fullname,orderfield", null);
		for (DynamicObject itemTree : allConfigItemTree) {

			configTreeMap.put((String) itemTree.get(FULLNAME), itemTree);
		}
		return configTreeMap;
	}
	/**
	 * Maps each form metadata number to its row, so conversion can turn an item's page number into
	 * the local form id.
	 */
	private HashMap<Object,DynamicObject> getBaseDataFormMetaMap(List<Object> formMetaNumbers) {
		HashMap<Object,DynamicObject> formMetasMap= new HashMap<>(16);
		DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id,number,name,modeltype,bizappid,basedatafield.id,basedatafield.number,basedatafield.name", new QFilter(
				"number", "in", formMetaNumbers).toArray());
		for (DynamicObject formMeta : formMetas) {
			formMetasMap.put(formMeta.get("number"), formMeta);
		}
		return formMetasMap;
	}

	/**
	 * Loaded as full objects rather than query rows because the conversion follows the parent
	 * reference of each group.
	 */
	private HashMap<String, DynamicObject> getAllBaseDataTreeMap() {
		HashMap<String, DynamicObject> baseDataTree= new HashMap<>(16);
		DynamicObject[] allBaseItemTree = BusinessDataServiceHelper.load("ricc_basedata_tree", "id,status,level,isleaf,enable," +
						"number,name,longnumber,fullname,orderfield,parent,ispreset", null);
		for (DynamicObject itemTree : allBaseItemTree) {
			baseDataTree.put(itemTree.getLocaleString("fullname").getLocaleValue(), itemTree);
		}
		return baseDataTree;
	}

	/**
	 * 基础数据分组树转化为数据项分组树
	 * @param baseDataTree
	 * @param allConfigTreeMap
	 * @return
	 */
	private DynamicObject baseDataTreeConvertConfigTree(DynamicObject baseDataTree, HashMap<String, DynamicObject> allConfigTreeMap) {
		// 构建配置分组数据
		DynamicObject parent = (DynamicObject) baseDataTree.get(PARENT);
		// The new node copies the base group's fields and reuses its id. Child groups can then
		// point parent_id at ids that are not saved yet, and the ids match across both trees.
		DynamicObject configTree = BusinessDataServiceHelper.newDynamicObject("ricc_configtree");
		configTree.set("number", baseDataTree.get("number"));
		configTree.set("name", baseDataTree.get("name"));
		configTree.set("status", baseDataTree.get("status"));
		configTree.set("creator_id", UserServiceHelper.getCurrentUserId());
		configTree.set("modifier_id", UserServiceHelper.getCurrentUserId());
		configTree.set("enable", baseDataTree.get("enable"));
		configTree.set("level", baseDataTree.get("level"));
		configTree.set(FULLNAME, baseDataTree.get(FULLNAME));
		configTree.set("isleaf", baseDataTree.get("isleaf"));
		// A root node gets parent_id 0 and keeps its own long number. A child takes the config
		// parent's id and appends its number to the parent's long number; for example, parent
		// longnumber "01" and number "03" give "01.03". The parent must already be in the map,
		// which the ordered set in migration ensures.
		if (parent == null) {
			configTree.set("parent_id", 0);
			configTree.set(ORDERFIELD, getTreeOrder(null, baseDataTree.getLocaleString(FULLNAME).getLocaleValue(),
					allConfigTreeMap));
			configTree.set("longnumber", baseDataTree.get("longnumber"));
		} else {
			DynamicObject configParent = allConfigTreeMap.get(parent.getLocaleString(FULLNAME).getLocaleValue());
			configTree.set("parent_id", configParent.get("id"));
			configTree.set(ORDERFIELD,
					getTreeOrder(configParent, baseDataTree.getLocaleString(FULLNAME).getLocaleValue(), allConfigTreeMap));
			configTree.set("longnumber", configParent.get("longnumber") + "." + baseDataTree.get("number"));
		}
		configTree.set(ISPRESET, baseDataTree.get(ISPRESET));
		configTree.set("id", baseDataTree.get("id"));
		return configTree;
	}

	/**
	 * For a root, the order is the count of one-segment full names plus one: three top-level
	 * groups give "4". For a child, the count starts at 1 and adds one for each key that contains
	 * the parent's full name and has the same number of segments as the new group. With parent
	 * order "2" and two such siblings, newNum is 3 and the order becomes "2.03".
	 */
	private String getTreeOrder(DynamicObject configParent, String groupFullName, Map<String, DynamicObject> allConfigTreeMap) {
		String order;
		if (configParent == null) {
			List<String> cloudList = allConfigTreeMap.keySet().stream()
					.filter(l -> l.split("\\.").length == 1).collect(Collectors.toList());
			order = String.valueOf(cloudList.size() + 1);
		} else {
			String parentOrder = configParent.getString(ORDERFIELD);
			int newNum = 1;
			String parentFullName = configParent.getString(FULLNAME);
			List<String> containGroupFullNameList = allConfigTreeMap.keySet().stream()
					.filter(l -> l.contains(parentFullName))
					.collect(Collectors.toList());
			String[] fullNameArr = groupFullName.split("\\.");
			for (String fullName : containGroupFullNameList) {
				String[] containFullNameArr = fullName.split("\\.");
				if (containFullNameArr.length == fullNameArr.length) {
					newNum++;
				}
			}
			// Numbers below ten are padded to two digits so they sort as text ("2.09" before
			// "2.10"); from ten on, no zero is added.
			order = newNum > 9 ? parentOrder + "." + newNum : parentOrder + ".0" + newNum;
		}
		return order;
	}

	/**
	 * Builds an unsaved config item that reuses the base item's id and masterid, with configtype
	 * "B" and ispreset 0. The group is looked up by full name in allConfigTreeMap, which holds
	 * every needed group after the tree loop in migration. The page and right page ids both come
	 * from the local form metadata matched by page number.
	 */
	private DynamicObject baseDataConvertConfigItem(HashMap<Object, Object> itemGroupMappingMap, DynamicObject baseData, HashMap<String,
			DynamicObject> allConfigTreeMap, List<DynamicObject> newConfigItemList, HashMap<Object,DynamicObject> baseDataFormMetaMap) {
		// 构建配置项数据
		DynamicObject configItem = BusinessDataServiceHelper.newDynamicObject("ricc_configitems");
		configItem.set("number", baseData.get("number"));
		configItem.set("name", baseData.get("name"));
		configItem.set("id", baseData.get("id"));
		configItem.set("masterid", baseData.get("masterid"));
		DynamicObject baseDataGroup = (DynamicObject) baseData.get("group");
		DynamicObject group = allConfigTreeMap.get(baseDataGroup.getLocaleString(FULLNAME).getLocaleValue());
		configItem.set("group", group);
		configItem.set("group_id", group.get("id"));
		configItem.set("status", baseData.get("status"));
		configItem.set("enable", baseData.get("enable"));
		configItem.set("ispreset", 0);
		DynamicObject page = (DynamicObject) baseData.get("page");
		DynamicObject pageItem = baseDataFormMetaMap.get(page.get("number"));
		configItem.set("page_id", pageItem.get("id"));
		configItem.set("pagetype", baseData.get("pagetype"));
		configItem.set("custompage", baseData.get("custompage"));
		configItem.set("importtemplate", baseData.get("importtemplate"));
		configItem.set("importtemplateid", baseData.get("importtemplateid"));
		configItem.set(PAGEENTERPARAM, baseData.get(PAGEENTERPARAM));
		//newConfigItemList：新迁移的数据项，目的是判断新迁移的数据项的分组是否一致，如果不一致，则orderfield清零继续算。
		configItem.set(ORDERFIELD, getConfigItemOrder(itemGroupMappingMap, group, newConfigItemList));
		configItem.set("controlled", baseData.get("controlled"));
		configItem.set("configtype", "B");
		boolean canExcel = baseData.getBoolean("canexcel");
		// The canexcel flag switches three fields together: packet support, Excel import type and
		// export-all.
		if (canExcel) {
			configItem.set("supportaddtopacket", 1);
			configItem.set("importtype", "excel");
			configItem.set("canexportall", 1);
		} else {
			configItem.set("supportaddtopacket", 0);
			configItem.set("importtype", "");
			configItem.set("canexportall", 0);
		}
		configItem.set("creator", UserServiceHelper.getCurrentUserId());
		configItem.set("plugin", "");
		configItem.set("helptext", "");
		configItem.set("custparampage", "");
		configItem.set("explain", " ");
		configItem.set("relylevel", 0);
		configItem.set("rightpage_id", pageItem.get("id"));
		configItem.set("exportfiltersdesc", "");
		configItem.set("exportfilters", "");
		configItem.set("dataimporttype", "");
		configItem.set("keyfields", "");
		configItem.set("isoverrideentry", 1);
		// 配置数据项的分录行
		DynamicObjectCollection entrySchemes = baseData.getDynamicObjectCollection(
				"ricc_schemeentry");
		DynamicObjectCollection schemeEntry =configItem.getDynamicObjectCollection("ricc_schemeentry");
		// Scheme entries are copied row by row into the item's own entry collection; when the
		// source is null or empty, the collection stays empty.
		if (entrySchemes != null && !entrySchemes.isEmpty()) {
			for (DynamicObject entryRow : entrySchemes) {
				String iscType = entryRow.getString("isctype");
				Integer seq =(Integer) entryRow.get("seq");
				DynamicObject scheme = (DynamicObject) entryRow.get("scheme");
				String schemeStatus = entryRow.getString("entrystatus");
				String explain = entryRow.getString("explain");
				schemeEntry.add(setSchemeEntry(seq, iscType, scheme, schemeStatus, explain));

			}
		}
		return configItem;
	}

	/**
	 * The sequence starts at the group's existing item count plus one and gains one for each
	 * earlier item of this run in the same group. A group holding 4 items, with one earlier
	 * migrated item in it and order "1.02", gives 4+1+1 = 6 and "1.02.06".
	 */
	private String getConfigItemOrder(HashMap<Object, Object> itemGroupMappingMap, DynamicObject group,
									  List<DynamicObject> newConfigItemList) {
		// 获取排序序号
		Object itemCount = itemGroupMappingMap.get(group.get("id"));
		// 基础数据项排序
		int newOrder = 1;
		if (!ObjectUtils.isEmpty(itemCount)) {
			newOrder = (int) itemCount;
			newOrder++;
		}
		// 累加本次迁移中同分组的配置项
		for (DynamicObject newConfigItem : newConfigItemList) {
			// The cast to long assumes group ids are stored as Long.
			long newConfigItemId = (long) newConfigItem.get("group.id");
			long groupId = (long) group.get("id");
			if (newConfigItemId == groupId) {
				newOrder++;
			}
		}
		String groupOrder = group.getString(ORDERFIELD);
		String order = newOrder > 9 ? groupOrder + "." + newOrder :
				groupOrder + ".0" + newOrder;
		return order;
	}

	/**
	 * Counts existing config items per group id: the first item in a group stores 1 and each
	 * further one increments it. Groups without items are absent, which makes getConfigItemOrder
	 * start at 1.
	 */
	private HashMap<Object, Object> getItemGroupMappingMap() {
		// 查询所有配置项，统计各分组下的配置项
		DynamicObjectCollection configItems = QueryServiceHelper.query("ricc_configitems", "orderfield,group.id", null);
		HashMap<Object, Object> itemGroupMappingMap= new HashMap<>(16);
		for (DynamicObject items : configItems) {
			Object groupId = items.get("group.id");
			Object init = itemGroupMappingMap.get(groupId);
			if (ObjectUtils.isEmpty(init)) {
				itemGroupMappingMap.put(groupId, 1);
			} else {
				int count = (int) init;
				count++;
				itemGroupMappingMap.put(groupId, count);
			}
		}
		return itemGroupMappingMap;
	}

	/**
	 * 实现表单维度的分录行数据
	 * */
	private static DynamicObject setSchemeEntry(Integer seq, String iscType, DynamicObject scheme, String schemeStatus, String explain){
		// 创建配置项的方案分录行
		DynamicObject itemScheme = ORM.create().newDynamicObject("ricc_configitems.ricc_schemeentry");
				// The row is created from the entry type of ricc_configitems so it fits the item's
				// collection. The source entrystatus and explain are written to schemestatus and
				// entryexplain.
				itemScheme.set("seq",seq);
				itemScheme.set("isctype",iscType);
				itemScheme.set("scheme",scheme);
				itemScheme.set("schemestatus",schemeStatus);
				itemScheme.set("entryexplain",explain);
		return itemScheme;
	}

	/**
	 * Result rows are built only on success. They pair baseDataItems[i] with newConfigItemList[i],
	 * relying on migration adding one config item per base item in the same order. The migration
	 * count is the number of selected items, whether the run succeeded or failed.
	 */
	private void afterMigration(DynamicObject[] baseDataItems, HashMap<String, Object> migrationResult) {
		String errorMessage = (String) migrationResult.get("errorMessage");
		DynamicObjectType dtType = EntityMetadataCache.getDataEntityType("ricc_basedata_migration");
		DynamicObject migratedResult = new DynamicObject(dtType);
		DynamicObjectCollection entry = migratedResult.getDynamicObjectCollection("migrationresult");
		if (StringUtils.isBlank(errorMessage)) {
			List<DynamicObject> newConfigItemList = (List<DynamicObject>) migrationResult.get("newconfigitem");
			int i = 0;
			for (DynamicObject baseData : baseDataItems) {
				DynamicObject newConfig = newConfigItemList.get(i);
				DynamicObject entryRow = entry.addNew();
				entryRow.set("basedatagroup", baseData.getLocaleString("group." + FULLNAME).getLocaleValue());
				entryRow.set("datanumber", baseData.get("number"));
				entryRow.set("dataname", baseData.getLocaleString("name").getLocaleValue());
				entryRow.set("itemgroup", newConfig.get("group." + FULLNAME).toString());
				entryRow.set("itemnumber", newConfig.get("number"));
				entryRow.set("itemname", newConfig.getLocaleString("name").getLocaleValue());
				i++;
			}
		}
		migratedResult.set("loginfo", errorMessage);
		migratedResult.set("migrationcount", baseDataItems.length);
		migratedResult.set("migrationresult", entry);
		// The result object is serialized with its type and handed to the result form as the
		// custom parameter migrationResult.
		String showCustom = DynamicObjectSerializeUtil.serialize(new Object[] { migratedResult }, dtType);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("migrationResult", showCustom);
		showParameter.setFormId("ricc_basedata_migration");
		//显示为非模态窗口
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("600");
		styleCss.setWidth("800");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		getView().showForm(showParameter);
	}

	/**
	 * 查询当前用户是否有所选数据的查看权限
	 *
	 * @param primaryKeyValue
	 * @return
	 */
	private boolean isHasPermission(Object primaryKeyValue) {
		// 得到选择的基础数据
		DynamicObject bdItem = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
				"ricc_basedata_item");
		// The check uses the id of the item's bound page, and the item is read through the cache.
		String formId = bdItem.getString("page.id");
		return PermissionUtil.checkPagePermission(formId, "47150e89000000ac");
	}

	/**
	 * 操作后处理
	 *
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		// 集成同步打开方案选择界面
		if ("isc_sync".equals(opKey)) {
			// The scheme form opens only after a successful sync operation, which
			// beforeDoOperation allows only with one selected row.
			if (args.getOperationResult().isSuccess()) {
				showIscSchemeSelectForm();
			}
		}
	}

	private void showIscSchemeSelectForm() {
		// Taking the first selected row is sound here because beforeDoOperation cancelled sync for
		// any selection other than one row.
		Object bdItemPk = getSelectedRows().get(0).getPrimaryKeyValue();
		//Handles the logic of using the scheme configuration information of the current environment
		DynamicObject schemeConfig = SysParaUtil.getSchemeConfig();
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("ricc_basedata_itemlayout");
		billShowParameter.setPkId(bdItemPk);
		//Pass the id of the selected base data item
		billShowParameter.setCustomParam("id", bdItemPk);
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setCaption(ResManager.loadKDString("选择方案", "BdCenterListPlugin_3", "sys-ricc-platform",
				new Object[0]));
		billShowParameter.setCustomParam("isSynOpen", Boolean.TRUE);

		DynamicObject connectionEnv = (DynamicObject) schemeConfig.get("connectionenv");
		String dataCenterName = connectionEnv.getLocaleString("name").getLocaleValue();
		String dataCenterUrl = (String) connectionEnv.get("evnurl");

		String currentType = schemeConfig.getString("currenttype");
		String direction = null;
		// Current type "tar" shows the flow from this data center to the configured environment;
		// any other value, including null, shows the reverse. Both texts use the environment's URL
		// and name.
		if (StringUtils.equals(currentType,"tar")) {
			direction = String.format(ResManager.loadKDString("当前数据中心--> %1$s[%2$s]", "BdCenterListPlugin_4",
					"sys-ricc-platform", new Object[0]), dataCenterUrl, dataCenterName);
		} else {
			direction = String.format(ResManager.loadKDString("%1$s[%2$s]-->当前数据中心", "BdCenterListPlugin_5",
					"sys-ricc-platform", new Object[0]), dataCenterUrl, dataCenterName);
		}
		billShowParameter.setCustomParam("direction", direction);

		// 设置弹窗尺寸
		StyleCss style = new StyleCss();
		style.setWidth("920");
		style.setHeight("430");
		billShowParameter.getOpenStyle().setInlineStyleCss(style);
		getView().showForm(billShowParameter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink behaviour is always cancelled, and only the number column opens a
		// target.
		args.setCancel(true);
		if ("number".equalsIgnoreCase(args.getFieldName())) {
			 Object guideId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
			openConfigForm(guideId);
		}
	}

	/**
	 * 根据基础数据项打开对应的动态表单或动态列表
	 * @param guideId
	 */
	public void openConfigForm(Object guideId) {
		FormShowParameter formShowParameter;
		QFilter qFilter = new QFilter("id", "=", guideId);
		// The query reads page, model, app and cloud information through aliases. When the item no
		// longer exists, an error is shown and nothing opens.
		DynamicObject oneObject = QueryServiceHelper.queryOne("ricc_basedata_item",
				"id,page.number page,number,page.modeltype modeltype,page.bizappid.number appid,page.bizappid.bizcloud.id cloudid,pagetype,"
						+ "name,custompage,canexcel,pageenterparam,importtemplateid", qFilter.toArray());
		if (Objects.isNull(oneObject)) {
			getView().showErrorNotification(ResManager.loadKDString("勾选数据异常，可能已被删除，请刷新页面后重试！", "BdCenterListPlugin_6", "sys-ricc-platform", new Object[0]));
			return;
		}
		String formId = oneObject.getString("page");
		String pageType = oneObject.getString("pagetype");
		String pageCode = oneObject.getString("number");
		String importTemplateId = oneObject.getString("importtemplateid");
		String guideName = oneObject.getString("name");

		// A "custom" page type is replaced by the item's custompage value, which then decides
		// between a form and a list below.
		if ("custom".equals(pageType)) {
			pageType = oneObject.getString("custompage");
		}

		Map<String, Object> customParams = new HashMap<String, Object>(2);
		customParams.put("riccFormId", formId);
		customParams.put("guideName", guideName);
		customParams.put("pageType", pageType);
		customParams.put("guideId", guideId);
		customParams.put("packettype", DataPacketTypeEnum.BASEDATA.getVal());
		customParams.put("canAddPacket", SysParaUtil.canAddPacket());
		customParams.put("importtemplateid", importTemplateId);
		String appId = oneObject.getString("appid");
		customParams.put("appId", appId);
		customParams.put(PAGEENTERPARAM, oneObject.get(PAGEENTERPARAM));

		// Only bos_dynamicform opens as a form; every other page type is passed to the list
		// builder as the list type.
		if ("bos_dynamicform".equals(pageType)) {
			formShowParameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, customParams, null,
					null);
		} else {
			formShowParameter = ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage, customParams,
					null, null, null);
		}

		// 设置父页面
		String parentPageId = ShowParameterUtil.getParentPageId(getView());
		formShowParameter.setParentPageId(parentPageId);

		boolean canExcel = oneObject.getBoolean("canexcel");
		// The injected list plugin is chosen by the item's canexcel flag.
		if (canExcel) {
			formShowParameter.addCustPlugin("kd.bos.ext.imsc.ricc.form.listext.DynamicBdListPlugin");
		} else {
			formShowParameter.addCustPlugin("kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin");
		}
		ConfigItemHelper.setServiceAppId(appId, formShowParameter);

		// 按编码和根页面生成页面id
		formShowParameter.setPageId(pageCode + this.getView().getFormShowParameter().getRootPageId());
		getView().showForm(formShowParameter);
	}
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter billShowParameter = e.getParameter();
		// The bill status name is lower-cased to compare with VIEW; in view mode the caption
		// becomes the selected row's name followed by the localized suffix.
		String key = e.getParameter().getBillStatus().name().toLowerCase();
		if(VIEW.equals(key)){
			ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
			StringBuilder name = new StringBuilder(selectedRow.getName());
			billShowParameter.setCaption(name.append(ResManager.loadKDString("基本信息", "BdCenterListPlugin_7", "sys-ricc-platform", new Object[0])).toString());
		}
	}

}
