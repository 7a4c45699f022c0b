/*
 * Edits a batch pack scheme whose tree entry rows each carry a ricc_configitems item, the names of
 * its dependencies and a data selection. That selection is either a stored filter condition or
 * hand-picked records kept as a JSON map from primary key to number. Load, copy and add events
 * fill the derived columns, and refreshItemRely recolors and enables the dependency cell after
 * structural changes. beforeDoOperation validates rows before opening the pack, log, preview or
 * smart-dependency dialogs, whose results return through closedCallBack and confirmCallBack.
 * Page-cache flags wrap programmatic setValue, insert and delete calls so the event handlers skip
 * reactions meant for user edits.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Implements HyperLinkClickListener so that clicks on hyperlink cells of the scheme entry reach
 * hyperLinkClick. The listener is attached in registerListener. The class keeps no instance fields
 * of its own; state that must survive between events (pending rows, selection types, suppression
 * flags) lives in the page cache under the keys declared below.
 */
public class BatchPackSchemePlugin extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Entry field holding the row's config item as a ricc_configitems DynamicObject. Most handlers
     * treat a null value as an unfilled row.
     */
    private static final String ITEM = "item";

    /**
     * Entry column showing the comma-joined names of the item's dependencies. It is also
     * registered as a click control: clicking it offers to add the missing exportable dependencies
     * as child rows.
     */
    private static final String RELY_CONFIG_ITEM = "relyconfigitem";

    /**
     * Display text of the row's filter. Clicking it opens the condition editor, and blanking it in
     * propertyChanged clears the other three filter fields as well.
     */
    private static final String FILTER_TERM = "filterterm";

    /**
     * Multilingual copy of the filter description. afterLoadData and afterCopyData read it as an
     * OrmLocaleValue to refill FILTER_TERM in the current language.
     */
    private static final String FILTER_TERM_L = "filterterm_l";

    /**
     * Filter field copied from the config item together with the serialized condition. It is
     * cleared alongside it whenever the selection way or the item changes.
     */
    private static final String FILTER_TERM_STORE = "exportfilters";

    /**
     * Serialized CRCondition JSON for the row. getEntryRowFilters turns it into a QFilter, the
     * condition editor reads it back, and batchAddFilter merges extra filter rows into it.
     */
    private static final String FILTER_TERM_STORE_TAG = "exportfilters_tag";

    /**
     * Tree entry of the scheme. Parent and child rows are linked through their id and pid values,
     * which getEntryNextRows walks.
     */
    private static final String PACK_SCHEME_ENTRY = "packschemeentry";

    /**
     * Per-row selection way, compared against the values of DataSelectWayEnum (filter or manual).
     */
    private static final String DATA_SELECTION = "dataselection";

    /**
     * Hyperlink text of a manual row, such as the localized "selected N" or "to be selected"
     * label. Clicking it opens the record picker.
     */
    private static final String MANUAL_SEL = "manualsel";

    /**
     * JSON object of the manually picked records, keyed by primary key with the record's number,
     * bill number or a single space as the value.
     */
    private static final String MANUAL_SELECT_DATA_TAG = "manualselectdata_tag";

    /**
     * Close-callback id of the manual record picker opened from hyperLinkClick.
     */
    private static final String MANUAL_SELECT_CLOSE_ACTION = "manualSelectAction";

    /**
     * Close-callback id of the config item picker opened by the additem toolbar button.
     */
    private static final String CHOOSE_ITEM = "chooseItem";

    /**
     * Confirm-callback id used when the user must approve switching a row's selection way.
     */
    private static final String DATA_SELECT_ACTION = "dataSelection";

    /**
     * Serves both as the operation key of the smart-dependency button and as the id of its
     * confirmation dialog.
     */
    private static final String INTELLIGENTADDRELYDATA = "intelligentaddrelydata";

    /**
     * Page-cache key holding the JSON list of dependency ids waiting for the user's confirmation
     * in confirmCallBack.
     */
    private static final String CAN_BATCH_PACK_ITEM = "canBatchPackItem";

    /**
     * Confirm-callback id of the dialog that offers to add missing dependencies to the current
     * row.
     */
    private static final String CAN_BATCH_PACK_RELY = "canBatchPackRely";

    /**
     * Foreground color of the dependency cell when every exportable dependency of the row already
     * has its own row in the entry.
     */
    private static final String COLOR_BLACK = "#212121";

    /**
     * Foreground color of the dependency cell when some exportable dependency is still missing
     * from the entry.
     */
    private static final String COLOR_CANARY = "#FF991C";

    private static final String ISPRESET = "ispreset";

    private static final String RELYITEMENTRY = "relyitementry";

    private static final String RELYITEM = "relyitem";

    /**
     * Page-cache flag. While it holds "sys", propertyChanged ignores DATA_SELECTION changes, so
     * code can set the selection way without triggering the confirm-and-clear flow.
     */
    private static final String MARK_DATASELCTION = "mark";

    /**
     * Page-cache flag. While it holds "sys", the ITEM branch of propertyChanged skips
     * refreshItemRely, so a caller that fills several rows can refresh once at the end.
     */
    private static final String ITEM_CHANGED = "itemChanged";

    /**
     * Dotted path to the page number of a config item. It is used as the entity or form number of
     * the item's data.
     */
    private static final String PAGE_NUMBER = "page.number";

    /**
     * Fields loaded for items that createRowAndSetVal turns into rows. This covers the dependency
     * entry, the filter fields and the page data used by the pack dialog.
     */
    private static final String QUERYFIELDS =
            "id,number,name,canexportall,importtype,page.number,page.bizappid,pagetype,custompage,pageenterparam,group.name,ispreset,"
                    + "relyconfigitem,exportfiltersdesc_l,exportfilters,exportfilters_tag"
                    + ",relyitementry.relyitem";

    /**
     * Close-callback id of the ricc_batchaddfilter dialog opened after the batchaddfilter
     * operation.
     */
    private static final String BATCH_ADD_FILTER_CLOSE_ACTION = "batchaddfilterclose";

    /**
     * Page-cache flag. While it holds "sys", afterDeleteRow skips refreshItemRely during bulk
     * child deletions.
     */
    private static final String SCHEME_ROW_DELETE = "schemeRowDelete";

    /**
     * Wires the advanced toolbar, the dependency and filter cells, and the entry's hyperlinks to
     * this plugin. Without these registrations, itemClick, click and hyperLinkClick would not
     * fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        this.addItemClickListeners("advcontoolbarap");
        // 注册控件点击事件
        this.addClickListeners(RELY_CONFIG_ITEM, FILTER_TERM);
        EntryGrid entryGrid = this.getView().getControl("packschemeentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels opening the form when CommonUtil.whetherBatchPack reports false. The user then
        // sees the message from CommonConstant.getBatchPackPerm instead.
        super.preOpenForm(e);
        boolean whetherBatchPack = CommonUtil.whetherBatchPack();
        if (!whetherBatchPack) {
            e.setCancel(true);
            e.setCancelMessage(CommonConstant.getBatchPackPerm());
        }
    }

    /**
     * Prefills a new scheme from custom page parameters. itemsInfo is a JSON array of config item
     * ids, and each id becomes one top-level row. selectData is a serialized
     * ListSelectedRowCollection that, together with itemNumber, builds one row with preselected
     * records and its dependency children.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理页面参数传入的配置项
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String itemsInfo = (String)formShowParameter.getCustomParam("itemsInfo");
        if (StringUtils.isNotEmpty(itemsInfo)) {
            // Each loaded item is created at index i. For example, ids [11, 12] produce rows 0 and
            // 1 in the order the load returns them, and the dependency cells are refreshed once
            // afterwards.
            List<Object> items = (List<Object>)JSON.parse(itemsInfo);
            if (items != null) {
                DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems", QUERYFIELDS,
                        new QFilter[] {new QFilter("id", "in", items)});
                for (int i = 0; i < configs.length; i++) {
                    DynamicObject itemRow = configs[i];
                    this.createRowAndSetVal(itemRow, i, false);
                }
                this.refreshItemRely();
            }
        }
        String selectData = (String)formShowParameter.getCustomParam("selectData");
        if (StringUtils.isNotEmpty(selectData)) {
            this.addRelyDataFromTransfer(formShowParameter, selectData);
        }
    }

    /**
     * Puts the transferred item in row 0 with the passed records as its manual selection, then
     * derives child rows for its dependencies from those records. The steps run in order because
     * createSubLevelRowAndSetVal reads the manual data written by setManualSelectData.
     */
    private void addRelyDataFromTransfer(FormShowParameter formShowParameter, String selectData) {
        String itemNumber = (String)formShowParameter.getCustomParam("itemNumber");
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectData);
        DynamicObject item = BusinessDataServiceHelper.loadSingle("ricc_configitems",
                new QFilter[] {new QFilter("number", "=", itemNumber)});
        this.getModel().createNewEntryRow(PACK_SCHEME_ENTRY, 0, null);
        // ITEM_CHANGED suppresses the refresh inside propertyChanged. That handler still resets
        // the row to filter selection and clears the manual fields, which is why the manual way is
        // set again below.
        this.getPageCache().put(ITEM_CHANGED, "sys");
        this.getModel().setValue(ITEM, item, 0);
        this.getPageCache().remove(ITEM_CHANGED);
        String relyItemName = getRelyItemNameStr(item);
        this.getModel().setValue(RELY_CONFIG_ITEM, relyItemName, 0);
        // The mark flag stops propertyChanged from treating this programmatic switch as a user
        // change that needs confirmation.
        this.getPageCache().put(MARK_DATASELCTION, "sys");
        this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), 0);
        this.getPageCache().remove(MARK_DATASELCTION);
        // The page number decides how keys are stored: for ai_vchtemplate_configs,
        // setManualSelectData parses the primary keys to Long before storing them.
        this.setManualSelectData(0, dataRows, item.getString(PAGE_NUMBER));
        DynamicObject schemeRow = this.getModel().getEntryRowEntity(PACK_SCHEME_ENTRY, 0);
        DynamicObject configItem = (DynamicObject)schemeRow.get(ITEM);
        DynamicObjectCollection relyItemEntry = configItem.getDynamicObjectCollection(RELYITEMENTRY);
        // Collects dependency ids while skipping dependency rows with no item, so the cached load
        // below receives only real ids.
        List<Object> allRelyIds = new ArrayList<>(10);
        for (DynamicObject row : relyItemEntry) {
            DynamicObject rely = (DynamicObject)row.get(RELYITEM);
            if (rely == null) {
                continue;
            }
            allRelyIds.add(rely.getPkValue());
        }
        Map<Object, DynamicObject> allRelyItems = BusinessDataServiceHelper.loadFromCache(
                "ricc_configitems", new QFilter[] {new QFilter("id", "in", allRelyIds)});
        // Creates one child row per exportable dependency under row 0. Each child is filled with
        // the records that the parent's selected data reference through the dependency's relation
        // field.
        this.createSubLevelRowAndSetVal(allRelyItems, 0, schemeRow);
        TreeEntryGrid entryGrid = this.getControl("packschemeentry");
        entryGrid.expandOne(0);
        // Disables the dependency cell of row 0 because its children were just generated.
        // refreshItemRely then applies the color and enable state from the current entry contents.
        this.getView().setEnable(Boolean.FALSE, 0, new String[] {RELY_CONFIG_ITEM});
        this.refreshItemRely();
    }

    /**
     * The dependency names and the plain filter text are recomputed for each row from the stored
     * item and the multilingual description. The data-changed flag is then cleared so that these
     * derived writes do not make a freshly loaded scheme look edited.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection packEntry = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntry.size(); i++) {
            DynamicObject item = (DynamicObject)packEntry.get(i);
            DynamicObject rowItem = (DynamicObject)item.get(ITEM);
            String relyItem = getRelyItemNameStr(rowItem);
            this.getModel().setValue(RELY_CONFIG_ITEM, relyItem, i);
            String exportFiltersDescMultilingual = ((OrmLocaleValue)this.getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            this.getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        this.refreshItemRely();
        this.getModel().setDataChanged(false);
    }

    /**
     * Rebuilds the same derived columns as afterLoadData for a copied scheme. Unlike
     * afterLoadData, it leaves the data-changed flag as set by these writes.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRow = (DynamicObject)entryEntity.get(i);
            DynamicObject itemConfig = (DynamicObject)entryRow.get(ITEM);
            String relyItemNameStr = this.getRelyItemNameStr(itemConfig);
            this.getModel().setValue(RELY_CONFIG_ITEM, relyItemNameStr, i);
            String exportFiltersDescMultilingual = ((OrmLocaleValue)this.getModel().getValue(FILTER_TERM_L, i)).getLocaleValue();
            this.getModel().setValue(FILTER_TERM, exportFiltersDescMultilingual, i);
        }
        this.refreshItemRely();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Calls the client-side grid method setColEditorProp with the key "sx" and false on the
        // dependency column.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(PACK_SCHEME_ENTRY, "setColEditorProp",
                new Object[] {RELY_CONFIG_ITEM, "sx", Boolean.FALSE});
        DynamicObjectCollection packEntry = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        // Manual rows keep their filter text cell disabled on display, matching the state that
        // selectMethodChangedClearData gives them when they switch.
        for (int i = 0; i < packEntry.size(); i++) {
            String dataSelection = (String)this.getModel().getValue(DATA_SELECTION, i);
            if (StringUtils.equals(dataSelection, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {FILTER_TERM});
            }
        }
        // The startpack button follows the system parameter read by SysParaUtil.canBatchPack. Its
        // button tips are cleared only when the button is enabled.
        boolean canOneKeyPacket = SysParaUtil.canBatchPack();
        this.getView().setEnable(canOneKeyPacket, new String[] {"startpack"});
        List<String> cleanTipsKeyList = new ArrayList<>();
        if (canOneKeyPacket) {
            cleanTipsKeyList.add("startpack");
        }
        if (!cleanTipsKeyList.isEmpty()) {
            FormViewUtil.cleanButtonTips(cleanTipsKeyList, this.getView());
        }
        // A scheme being added has nothing saved to copy, so the copy button is hidden in ADDNEW
        // status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_copy"});
        }
    }

    /**
     * Handles the additem toolbar button by opening the config item picker. Other toolbar items
     * fall through to the base handling only.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "additem")) {
            this.openChooseItemF7Form();
        }
    }

    /**
     * Opens a modal, multi-select tree-list picker over ricc_configitems, restricted to items with
     * canexportall set. The selection returns through closedCallBack under CHOOSE_ITEM, where each
     * item is appended as a new top-level row.
     */
    private void openChooseItemF7Form() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.setBillFormId("ricc_configitems");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("canexportall", "=", Boolean.TRUE));
        listShowParameter.setListFilterParameter(filterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, CHOOSE_ITEM);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Reacts to changes of the item, the filter text and the selection way. Only the first entry
     * of the change set is read, so the row index is taken from that single change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals(fieldKey, ITEM)) {
            DynamicObject newItem = (DynamicObject)changeData.getNewValue();
            // A cleared item leaves no dependencies or filters, so the dependency cell is disabled
            // and all four filter fields are emptied.
            if (newItem == null) {
                // 选择的配置项被清除
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {RELY_CONFIG_ITEM});
                this.getModel().setValue(RELY_CONFIG_ITEM, null, rowIndex);
                this.getModel().setValue(FILTER_TERM, null, rowIndex);
                this.getModel().setValue(FILTER_TERM_L, null, rowIndex);
                this.getModel().setValue(FILTER_TERM_STORE, null, rowIndex);
                this.getModel().setValue(FILTER_TERM_STORE_TAG, null, rowIndex);
            } else {
                // Reloads the item from the cache to get its dependency entry and export filter
                // fields, which the reference value set on the row may not carry.
                DynamicObject itemConfig = BusinessDataServiceHelper.loadSingleFromCache(newItem.getPkValue(),
                        "ricc_configitems");
                String relyItem = getRelyItemNameStr(itemConfig);
                this.getModel().setValue(RELY_CONFIG_ITEM, relyItem, rowIndex);
                this.getModel().setValue(FILTER_TERM, itemConfig.get("exportfiltersdesc_l"), rowIndex);
                this.getModel().setValue(FILTER_TERM_L, itemConfig.get("exportfiltersdesc_l"), rowIndex);
                this.getModel().setValue(FILTER_TERM_STORE, itemConfig.get(FILTER_TERM_STORE), rowIndex);
                this.getModel().setValue(FILTER_TERM_STORE_TAG, itemConfig.get(FILTER_TERM_STORE_TAG), rowIndex);
            }
            // Any item change resets the row to filter selection: the filter text is enabled, the
            // way is set under the mark flag, and the manual selection is dropped. Records picked
            // for the previous item would not belong to the new entity.
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {FILTER_TERM});
            // 手动赋值时记一个mark,在propertychanged中区分
            this.getPageCache().put(MARK_DATASELCTION, "sys");
            this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), rowIndex);
            this.getPageCache().remove(MARK_DATASELCTION);
            this.getModel().setValue(MANUAL_SEL, null, rowIndex);
            this.getModel().setValue(MANUAL_SELECT_DATA_TAG, null, rowIndex);
            // The flag is removed after the check in both cases, so a value left by a caller
            // cannot suppress a later user change.
            String itemChanged = this.getPageCache().get(ITEM_CHANGED);
            if (!StringUtils.equals(itemChanged, "sys")) {
                this.refreshItemRely();
            }
            this.getPageCache().remove(ITEM_CHANGED);
        } else if (StringUtils.equals(fieldKey, FILTER_TERM)) {
            // A blank filter text clears the stored condition too. The calls without a row index
            // act on the entry's current row.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                // 筛选条件文本框被清除后，值联动清除存储的筛选字段
                this.getModel().setValue(FILTER_TERM, null);
                this.getModel().setValue(FILTER_TERM_L, null);
                this.getModel().setValue(FILTER_TERM_STORE, null);
                this.getModel().setValue(FILTER_TERM_STORE_TAG, null);
            }
        } else if (StringUtils.equals(fieldKey, DATA_SELECTION)) {
            // Only user-driven changes reach dataSelectionChanged. Programmatic switches set the
            // mark flag first.
            String markDataSelection = this.getPageCache().get(MARK_DATASELCTION);
            if (!StringUtils.equals(markDataSelection, "sys")) {
                String selection = (String)changeData.getNewValue();
                dataSelectionChanged(selection, rowIndex);
            }
        }
    }

    /**
     * Handles a user switching a row's selection way. When the row holds no data of the old way,
     * the switch happens at once and clears the old fields. Otherwise the row and target way are
     * cached, a confirmation is shown, and the field is set back to the old way under the mark
     * flag. confirmCallBack applies the switch only after the user answers Yes.
     */
    private void dataSelectionChanged(String selection, int rowIndex) {
        this.getPageCache().put("dataselectrow", String.valueOf(rowIndex));
        // The two localized labels fill the confirmation template: the first slot is the new way
        // and the second is the way whose data will be cleared.
        String filter = ResManager.loadKDString("过滤条件", "BatchPackSchemePlugin_0", "sys-ricc-platform");
        String manual = ResManager.loadKDString("手工选择", "BatchPackSchemePlugin_1", "sys-ricc-platform");
        if (StringUtils.equals(selection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
            String manualSelectValue = (String)this.getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
            if (manualSelectValue.isEmpty()) {
                // Switching to filter with nothing picked: the filter text is enabled, the manual
                // hyperlink is disabled, and the manual label and JSON are emptied.
                this.selectMethodChangedClearData(rowIndex, FILTER_TERM, MANUAL_SEL, MANUAL_SELECT_DATA_TAG);
                return;
            }
            this.getPageCache().put("dataselecttype", "filter");
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                            "BatchPackSchemePlugin_2", "sys-ricc-platform"), filter, manual),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
            // Reverts the visible value to manual until the user confirms. The mark flag stops
            // this write from re-entering dataSelectionChanged.
            this.getPageCache().put(MARK_DATASELCTION, "sys");
            this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), rowIndex);
            this.getPageCache().remove(MARK_DATASELCTION);
        } else {
            String filterSelectValue = (String)this.getModel().getValue(FILTER_TERM, rowIndex);
            if (filterSelectValue.isEmpty()) {
                // Switching to manual with no filter text: the manual hyperlink is enabled, the
                // filter text is disabled, and all stored filter fields are emptied. The label is
                // set to the "to be selected" text on the current row.
                this.selectMethodChangedClearData(rowIndex, MANUAL_SEL, FILTER_TERM, FILTER_TERM_STORE);
                this.getModel().setValue(FILTER_TERM_STORE_TAG, null, rowIndex);
                this.getModel().setValue(MANUAL_SEL,
                        ResManager.loadKDString("待选择", "BatchPackSchemePlugin_3", "sys-ricc-platform"));
                return;
            }
            this.getPageCache().put("dataselecttype", "manual");
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("修改数据选择方式为【%1$s】,将清空【%2$s】数据，请确认是否切换？",
                            "BatchPackSchemePlugin_2", "sys-ricc-platform"), manual, filter),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DATA_SELECT_ACTION, this));
            // Reverts the visible value to filter until the user confirms the switch in
            // confirmCallBack.
            this.getPageCache().put(MARK_DATASELCTION, "sys");
            this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), rowIndex);
            this.getPageCache().remove(MARK_DATASELCTION);
        }
    }

    /**
     * Builds a single-cell style list that sets the foreground color of the dependency column at
     * the given row. It is used to mark whether that row's dependencies are all present.
     */
    private List<CellStyle> setForeColor(String color, int index) {
        List<CellStyle> cellStyles = new ArrayList<>();
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(RELY_CONFIG_ITEM);
        cellStyle.setRow(index);
        cellStyle.setForeColor(color);
        cellStyles.add(cellStyle);
        return cellStyles;
    }

    /**
     * Guards and dispatches toolbar operations. For startpack the checks run in a fixed order, and
     * each failure shows a tip and cancels: empty entry, rows without an item, filter rows over
     * the data limit, disabled scheme, missing permission, a pack task already running, stale
     * manual data, and the import template id parameter. When all pass, the fast add packet dialog
     * opens instead of the operation continuing to a save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();

        if (StringUtils.equals("startpack", opKey)) {
            DynamicObjectCollection packSchemeEntry = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            if (packSchemeEntry.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先在配置信息分录选择需要打包的配置项",
                        "BatchPackSchemePlugin_5", "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }
            // The empty-item check must come before the data-limit and import-type checks, because
            // those dereference each row's item without a null check.
            if (entryDataIsEmpty(packSchemeEntry)) {
                args.setCancel(true);
                return;
            }
            if (!validateDataLimitAndShowTip(packSchemeEntry)) {
                args.setCancel(true);
                return;
            }
            // 方案被禁用时不允许打包，提示信息
            String enable = (String)this.getModel().getValue("enable");
            if (StringUtils.equals(enable, "0")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("禁用的方案不允许执行打包，请先启用", "BatchPackSchemePlugin_6", "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }
            // The checks short-circuit left to right: no permission stops before the task check,
            // and manualDataCheck, which may rewrite a row's manual data, runs only when the first
            // two pass.
            if (!isHasPermAndShowTip() || isExecutingAndShowTip() || !this.manualDataCheck()) {
                args.setCancel(true);
                return;
            }
            if (!isOpenImportTemplateCheck()) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "没有打开全量导入模板包含内码开关，请先到公共设置->参数配置->系统参数->公共参数 打开全量导入模板包含内码开关", "BatchPackSchemePlugin_19",
                        "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }
            // Trans tips are collected per item name and passed to the dialog, whose height
            // depends on whether any tip exists.
            LinkedHashMap<String, String> transTipMap = getTransTipMap(packSchemeEntry);
            this.openFastAddPacket(transTipMap);
        } else if (StringUtils.equals("viewlog", opKey)) {
            // Whether the scheme exists in the database is decided by its number and passed to the
            // log list as a custom parameter.
            String schemeNumber = (String)this.getModel().getValue("number");
            boolean schemeIsSave = schemeIsSave(schemeNumber);
            this.openPacketLogForm(schemeNumber, schemeIsSave);

        } else if (StringUtils.equals("viewpacket", opKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("ricc_datapacket");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("datapreview", opKey)) {
            // Preview works on the focused entry row. getFormConfigByEntryItem shows its own tip
            // and returns null for unsupported items.
            int rowKey = this.getEntryOperationRowKey();
            FormConfig listFormConfig = this.getFormConfigByEntryItem(rowKey);
            if (listFormConfig == null) {
                args.setCancel(true);
                return;
            }
            String entityNumber = listFormConfig.getEntityTypeId();
            // These entity numbers are excluded from preview before any metadata is inspected.
            boolean forbiddenPreview = StringUtils.equals(entityNumber, "botp_crlist")
                    || StringUtils.equals(entityNumber, "bos_manageprinttpl")
                    || StringUtils.equals(entityNumber, "botp_wrlistcheckin")
                    || StringUtils.equals(entityNumber, "perm_role")
                    || StringUtils.equals(entityNumber, "gl_initbalance");
            if (forbiddenPreview) {
                this.getView().showTipNotification(ResManager.loadKDString("该配置项暂不支持数据预览",
                        "BatchPackSchemePlugin_7", "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }
            // Preview needs a number or name property. For bill types, the bill number property is
            // used for both, so a bill entity without a bill number field is rejected.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String number = null;
            String name = null;
            if (entityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType)entityType;
                number = basedataEntityType.getNumberProperty();
                name = basedataEntityType.getNameProperty();
            } else if (entityType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType)entityType;
                number = billEntityType.getBillNo();
                name = billEntityType.getBillNo();
            }
            if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("该配置项的配置表单实体没有编码和名称，暂不支持数据预览",
                        "BatchPackSchemePlugin_33",
                        "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }
            // dataPreview repeats the focused-row lookup and opens the list with that row's
            // filter.
            dataPreview(args);
        } else if (StringUtils.equals("save", opKey)) {
            // Saving is cancelled when a manual row has no picked records or some picked records
            // no longer exist. In the latter case manualDataCheck has already pruned the missing
            // ones from the row.
            if (!this.manualDataCheck()) {
                args.setCancel(true);

            }
        } else if (StringUtils.equals("copy", opKey)) {
            // Copying is allowed only after saving, so the copy starts from persisted data.
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存方案", "BatchPackSchemePlugin_4", "sys-ricc-platform"));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(INTELLIGENTADDRELYDATA, opKey)) {
            // Smart dependency addition asks for confirmation because it deletes the selected
            // rows' existing children. The work itself runs in confirmCallBack after a Yes.
            if (!whetherSmartAddData()) {
                args.setCancel(true);
                return;
            }
            this.getView().showConfirm(
                    ResManager.loadKDString(
                            "智能添加依赖将根据依赖关系自动创建配置子分录和选择依赖数据（无实体特殊配置暂不支持自动勾选数据）。会清空目前已选依赖分录数据，请确认是否添加",
                            "BatchPackSchemePlugin_24", "sys-ricc-platform"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(INTELLIGENTADDRELYDATA, this));
        }
    }

    /**
     * Moving rows changes which rows exist below each other, so the dependency cell states are
     * recomputed. batchaddfilter opens a dialog listing the ids of all filled rows, and its result
     * comes back through closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (StringUtils.equals("moveentryup", opKey) || StringUtils.equals("moveentrydown", opKey)) {
            this.refreshItemRely();
        } else if (StringUtils.equals("batchaddfilter", opKey)) {
            List<Object> itemIdList = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            for (DynamicObject rowData : entryEntity) {
                DynamicObject configItem = rowData.getDynamicObject(ITEM);
                if (configItem != null) {
                    itemIdList.add(configItem.get("id"));
                }
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_batchaddfilter");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("itemIdList", JSON.toJSONString(itemIdList));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADD_FILTER_CLOSE_ACTION));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 过滤条件选择的分录，数据量超过参数中的打包数据上限时提示并返回false
     */
    private boolean validateDataLimitAndShowTip(DynamicObjectCollection packSchemeEntry) {
        int packDataLimit = SysParaUtil.getPackDataLimit();
        List<Integer> seqs = new ArrayList<>();
        for (DynamicObject entry : packSchemeEntry) {
            String dataSelectWay = entry.getString(DATA_SELECTION);
            if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(dataSelectWay)) {
                DynamicObject item = entry.getDynamicObject(ITEM);
                DynamicObject dbItem = QueryServiceHelper.queryOne("ricc_configitems",
                        "page,page.number,page.basedatafield.number", new QFilter("id", "=", item.getPkValue()).toArray());
                String entityNumber = dbItem.getString("page.basedatafield.number");
                entityNumber = getVchTemplateEntity(entityNumber);
                int seq = entry.getInt("seq");
                // seq is 1-based while getEntryRowFilters takes a model row index, hence seq - 1.
                QFilter qFilter = getEntryRowFilters(seq - 1, entityNumber);
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter == null ? null : qFilter.toArray(), null, -1);
                if (pks.size() > packDataLimit) {
                    seqs.add(seq);
                }
            }
        }
        if (!seqs.isEmpty()) {
            String msg = ResManager.loadKDString(
                    "添到传输包失败，为保障系统稳定性，单次添加传输数据数量不得超过%d条，请调整第%s行选择数据或联系管理员在【参数设置】中调整限制",
                    "BatchPackSchemePlugin_31",
                    "sys-ricc-platform");
            this.getView().showTipNotification(String.format(msg, packDataLimit, seqs), 7000);
            return false;
        }
        return true;
    }


    /**
     * Collects 1-based numbers of rows that have no item, so a scheme with rows 0 and 2 empty
     * shows "1,3" in the tip. Returns true when at least one row is empty.
     */
    private boolean entryDataIsEmpty(DynamicObjectCollection packSchemeEntry) {
        boolean result = false;
        StringBuilder entryDataIsEmptyRow = new StringBuilder();
        for (int i = 0; i < packSchemeEntry.size(); i++) {
            int row = i;
            DynamicObject itemRow = (DynamicObject)packSchemeEntry.get(i);
            DynamicObject item = (DynamicObject)itemRow.get(ITEM);
            if (item == null) {
                row++;
                entryDataIsEmptyRow.append(row).append(',');
            }
        }
        if (entryDataIsEmptyRow.length() > 0) {
            entryDataIsEmptyRow.deleteCharAt(entryDataIsEmptyRow.lastIndexOf(","));
            String tip = ResManager.loadKDString("方案分录第[%s]行数据为空，请先选择数据。", "BatchPackSchemePlugin_29",
                    "sys-ricc-platform");
            this.getView().showTipNotification(String.format(tip, entryDataIsEmptyRow));
            result = true;
        }
        return result;
    }

    /**
     * Validates the grid's selected rows for smart dependency addition. Rows are grouped into
     * filter rows, manual rows without data, and manual rows whose item has no dependencies. Each
     * group adds one sentence to a single message. For example, selecting rows 0 and 2 where row 0
     * uses a filter gives a message naming row 1. Returns false when the message is non-empty, and
     * also when nothing is selected.
     */
    private boolean whetherSmartAddData() {
        boolean result = true;
        TreeEntryGrid entryGrid = (TreeEntryGrid)getView().getControl("packschemeentry");
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder msg = new StringBuilder();
        if (selectRows.length <= 0) {
            msg.append(ResManager.loadKDString("请先在配置信息分录选择配置项", "BatchPackSchemePlugin_25", "sys-ricc-platform"));
        } else {
            DynamicObjectCollection entityData = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            StringBuilder notManualSelection = new StringBuilder();
            StringBuilder notData = new StringBuilder();
            StringBuilder notRelyRow = new StringBuilder();
            for (int row : selectRows) {
                DynamicObject packRow = (DynamicObject)entityData.get(row);
                String dataSelection = (String)packRow.get(DATA_SELECTION);
                if (StringUtils.equals(DataSelectWayEnum.FILTER_SELECT_WAY.getVal(), dataSelection)) {
                    row++;
                    notManualSelection.append(row).append(',');
                } else {
                    String manualSelectTag = packRow.getString(MANUAL_SELECT_DATA_TAG);
                    if (StringUtils.isBlank(manualSelectTag)) {
                        row++;
                        notData.append(row).append(',');
                    } else {
                        DynamicObject itemConfig = (DynamicObject)packRow.get(ITEM);
                        List<Object> relyPkList = getAllRelyPkList(itemConfig);
                        if (relyPkList.isEmpty()) {
                            row++;
                            notRelyRow.append(row).append(',');
                        }
                    }
                }
            }
            if (notManualSelection.length() > 0) {
                notManualSelection.deleteCharAt(notManualSelection.lastIndexOf(","));
                msg.append(String.format(ResManager.loadKDString("第【%s】行的数据选择方式为过滤条件选择，请切换为手工选择并选择数据。",
                        "BatchPackSchemePlugin_26", "sys-ricc-platform"), notManualSelection));
            }
            if (notData.length() > 0) {
                notData.deleteCharAt(notData.lastIndexOf(","));
                msg.append(String.format(
                        ResManager.loadKDString("第【%s】行未选择数据，请选择数据。", "BatchPackSchemePlugin_27", "sys-ricc-platform"),
                        notData));
            }
            if (notRelyRow.length() > 0) {
                notRelyRow.deleteCharAt(notRelyRow.lastIndexOf(","));
                msg.append(String.format(ResManager.loadKDString("第【%s】行无依赖配置项，无需智能添加依赖数据。",
                        "BatchPackSchemePlugin_28", "sys-ricc-platform"), notRelyRow));
            }
        }
        if (StringUtils.isNotBlank(msg)) {
            result = false;
            getView().showMessage(msg.toString());
        }
        return result;
    }

    /**
     * Passes when the importtrmplatehasid public parameter is on. Otherwise it fails as soon as
     * any row's item has import type "excel", so a scheme without excel items passes either way.
     */
    private boolean isOpenImportTemplateCheck() {
        boolean openImportTemplateId = this.isOpenImportTemplateId();
        if (openImportTemplateId) {
            return true;
        }
        DynamicObjectCollection packEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        for (DynamicObject item : packEntity) {
            DynamicObject itemConfig = (DynamicObject)item.get(ITEM);
            String type = itemConfig.getString("importtype");
            if ("excel".equals(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the public parameter from the cache. A missing parameter counts as off.
     */
    private boolean isOpenImportTemplateId() {
        Object importtrmplatehasid =
                SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (importtrmplatehasid != null) {
            return (boolean)importtrmplatehasid;
        }
        return false;
    }

    /**
     * 判断打包方案是否已保存
     * 
     * @param schemeNumber 打包方案编码
     */
    private boolean schemeIsSave(String schemeNumber) {
        // Checks the database rather than the model, so a new scheme with a typed but unsaved
        // number reports false.
        return QueryServiceHelper.exists("ricc_packscheme",
                new QFilter("number", "=", schemeNumber).toArray());
    }

    /**
     * Turns the row's manual JSON keys back into primary keys of the item's entity. JSON object
     * keys are strings, so {"1001":"A01"} becomes [1001L] for a LongProp key or ["1001"] for a
     * VarcharProp key. Any other key type throws RiccBizException. An empty string or empty object
     * yields an empty list.
     */
    private List<Object> getManualSelectedPks(int rowIndex) {
        String dataStr = (String)this.getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
        if (StringUtils.isEmpty(dataStr)) {
            return new ArrayList<>();
        }
        JSONObject selectDatas = JSON.parseObject(dataStr);
        if (selectDatas.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObjectCollection packEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        DynamicObject row = (DynamicObject)packEntity.get(rowIndex);
        DynamicObject item = row.getDynamicObject(ITEM);
        DynamicObject itemOne = QueryServiceHelper.queryOne("ricc_configitems", "id,page.basedatafield.number",
                new QFilter("id", "=", item.getPkValue()).toArray());
        String entityNumber = itemOne.getString("page.basedatafield.number");
        entityNumber = getVchTemplateEntity(entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            return (List)selectDatas.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        } else if (primaryKey instanceof VarcharProp) {
            return new ArrayList<>(selectDatas.keySet());
        } else {
            String msgTpl = ResManager.loadKDString(
                    "配置项%s的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar", "BatchPackSchemePlugin_32",
                    "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, entityNumber));
        }
    }

    /**
     * Opens a single-select modal list of the focused row's entity, restricted by the row's
     * filter. The same filter is passed both as QFilters and serialized under the custom parameter
     * "filter" for the named list plugin, and the item's page entry parameters are applied to the
     * list.
     */
    private void dataPreview(BeforeDoOperationEventArgs args) {
        int rowKey = this.getEntryOperationRowKey();
        FormConfig listFormConfig = this.getFormConfigByEntryItem(rowKey);
        if (listFormConfig == null) {
            args.setCancel(true);
            return;
        }
        String entityNumber = listFormConfig.getEntityTypeId();
        QFilter filters = this.getEntryRowFilters(rowKey, entityNumber);
        // A row with no stored condition yields no filter, so an empty array is passed and the
        // "filter" custom parameter is left out.
        QFilter[] filtersArr = filters == null ? new QFilter[0] : filters.toArray();
        String f7ListFormId = listFormConfig.getF7ListFormId();
        Map<String, Object> customParams = new HashMap<>(2);
        if (filters != null) {
            customParams.put("filter", filters.toSerializedString());
        }
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
                ShowType.Modal, customParams, Arrays.asList(filtersArr), "",
                "kd.bos.ext.imsc.ricc.form.f7ext.DataPreviewListPlugin");
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        DynamicObject itemConfig = (DynamicObject)this.getModel().getValue("item", rowKey);
        String pageParam = (String)itemConfig.get("pageenterparam");
        ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        listShowParameter.setCustomParam("entityNumber", entityNumber);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Builds the QFilter that selects a row's data. Filter rows rebuild it from the stored
     * CRCondition against the entity metadata and return null when nothing is stored. Manual rows
     * filter by id over the picked keys. A manual row with no JSON gets an id filter over an empty
     * array rather than null.
     */
    private QFilter getEntryRowFilters(int rowIndex, String entityNumber) {
        QFilter filter;
        String dataSelectMethod = (String)this.getModel().getValue(DATA_SELECTION, rowIndex);
        if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(dataSelectMethod)) {
            String filterStr = (String)this.getModel().getValue(FILTER_TERM_STORE_TAG, rowIndex);
            if (StringUtils.isEmpty(filterStr)) {
                filter = null;
            } else {
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                        crCondition.getFilterCondition());
                fb.buildFilter();
                filter = fb.getQFilter();
            }
        } else {
            String selectData = (String)this.getModel().getValue(MANUAL_SELECT_DATA_TAG, rowIndex);
            if (StringUtils.isEmpty(selectData)) {
                filter = new QFilter("id", "in", new Object[] {});
            } else {
                List<Object> ids = this.getManualSelectedPks(rowIndex);
                filter = new QFilter("id", "in", ids);
            }

        }
        return filter;
    }

    /**
     * Uses the grid's focus row, so preview, the manual picker and its callback all act on the row
     * the user last focused.
     */
    private int getEntryOperationRowKey() {
        EntryGrid entryGrid = this.getView().getControl("packschemeentry");
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Resolves the list form configuration used for preview and manual selection of a row's item.
     * It returns null with a tip when there is no item, no entity, the entity is gl_initbalance,
     * the entity is not a bill type, or no list configuration exists. The returned config carries
     * the resolved entity number in its entity type id, which callers read back.
     */
    private FormConfig getFormConfigByEntryItem(int rowKey) {
        Object selectRowItem = this.getModel().getValue(ITEM, rowKey);
        if (selectRowItem == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择配置项", "BatchPackSchemePlugin_8", "sys-ricc-platform"));
            return null;
        }
        DynamicObject rowItem = (DynamicObject)selectRowItem;
        Object itemId = rowItem.getPkValue();
        DynamicObject dbItem = QueryServiceHelper.queryOne("ricc_configitems",
                "page,page.number,page.basedatafield.number", new QFilter("id", "=", itemId).toArray());
        String entityNumber = dbItem.getString("page.basedatafield.number");
        String showMessage = ResManager.loadKDString("该配置项暂不支持手工选择和数据预览，请通过选择过滤条件打包或单独传输",
                "BatchPackSchemePlugin_9", "sys-ricc-platform");
        boolean isManualSelect = StringUtils.equals(entityNumber, "gl_initbalance");
        if (StringUtils.isEmpty(entityNumber) || isManualSelect) {
            this.getView().showTipNotification(showMessage);
            return null;
        } else {
            entityNumber = getVchTemplateEntity(entityNumber);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            boolean isBillEntityType = entityType instanceof BillEntityType;
            if (!isBillEntityType) {
                this.getView().showTipNotification(showMessage);
                return null;
            }
            FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
            if (listFormConfig == null) {
                this.getView().showTipNotification(showMessage);
                return null;
            }
            // al_rule_setting is shown with the tree list F7 form.
            if (StringUtils.equals("al_rule_setting", entityNumber)) {
                listFormConfig.setF7ListFormId("bos_treelistf7");
            }
            listFormConfig.setEntityTypeId(entityNumber);
            return listFormConfig;
        }
    }

    /**
     * Validates every manual row in order and stops at the first problem. An empty selection shows
     * a tip. Otherwise the picked keys are checked against the entity, and missing ones are
     * removed from the row. For example, picked {1:"A",2:"B",3:"C"} with key 2 deleted leaves
     * {1:"A",3:"C"}, the label reads "selected 2", and the tip names "B". The method returns false
     * so that the user reviews the change before packing or saving.
     */
    private boolean manualDataCheck() {
        DynamicObjectCollection packEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntity.size(); i++) {
            DynamicObject item = (DynamicObject)packEntity.get(i);
            String dataSelectWay = item.getString(DATA_SELECTION);
            if (StringUtils.equals(dataSelectWay, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal())) {
                String manualSelectData = (String)item.get(MANUAL_SELECT_DATA_TAG);
                if (StringUtils.isEmpty(manualSelectData)) {
                    this.getView()
                            .showTipNotification(String.format(
                                    ResManager.loadKDString("第%s行数据选择方式为\'手工选择\'，请先选择数据",
                                            "BatchPackSchemePlugin_10", "sys-ricc-platform"),
                                    i + 1));
                    return false;
                } else {
                    JSONObject selectDatas = JSON.parseObject(manualSelectData);
                    // 校验选择的数据在数据库中是否存在，存在的话获取其id,支持两种主键类型varchar或者long，其他类型不支持
                    List<Object> selectDataPks = getManualSelectedPks(i);
                    // 在数据库中是否存在
                    QFilter filter = new QFilter("id", "in", selectDataPks);
                    DynamicObject itemConfig = (DynamicObject)item.get(ITEM);
                    itemConfig = QueryServiceHelper.queryOne("ricc_configitems",
                            "page,page.number,page.basedatafield.number",
                            new QFilter("id", "=", itemConfig.getPkValue()).toArray());
                    String entityName = itemConfig.getString("page.basedatafield.number");
                    entityName = getVchTemplateEntity(entityName);
                    List<Object> queryPrimaryKeys =
                            QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
                    // Primary keys are compared with contains, so the key types produced by
                    // getManualSelectedPks must match those returned by the query.
                    List<Object> notExist = selectDataPks.stream().filter(o -> !queryPrimaryKeys.contains(o))
                            .collect(Collectors.toList());
                    if (!notExist.isEmpty()) {
                        StringBuilder notExistNumber = new StringBuilder();
                        for (Object id : notExist) {
                            // The number for the tip is read from the JSON before the key is
                            // removed, and the key is removed by its string form because the JSON
                            // keys are strings.
                            notExistNumber.append(selectDatas.getString(String.valueOf(id))).append(',');
                            selectDatas.remove(id.toString());
                        }
                        notExistNumber.deleteCharAt(notExistNumber.lastIndexOf(","));
                        if (selectDatas.size() > 0) {
                            String msg = ResManager.loadKDString("已选%d条", "BatchPackSchemePlugin_11",
                                    "sys-ricc-platform");
                            this.getModel().setValue(MANUAL_SEL, String.format(msg, queryPrimaryKeys.size()), i);
                            String dataStr = JSON.toJSONString(selectDatas);
                            this.getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, i);
                        } else {
                            this.getModel().setValue(MANUAL_SEL,
                                    ResManager.loadKDString("待选择", "BatchPackSchemePlugin_3", "sys-ricc-platform"), i);
                            this.getModel().setValue(MANUAL_SELECT_DATA_TAG, null, i);
                        }
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "第%1$s行配置项已选编码为[%2$s]的数据发生变化，请重新选择数据后再批量打包/保存方案；",
                                "BatchPackSchemePlugin_12", "sys-ricc-platform"), i + 1, notExistNumber));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks for a running task under the key onekey_packet_task, the same key passed to the
     * one-key pack form in closedCallBack.
     */
    private boolean isExecutingAndShowTip() {
        if (TaskSerailHelper.taskExist("onekey_packet_task")) {
            this.getView().showTipNotification(ResManager.loadKDString("已经有任务在执行批量打包了，请等待任务执行结束之后再发起",
                    "BatchPackSchemePlugin_13", "sys-ricc-platform"));
            return true;
        }
        return false;
    }

    /**
     * Asks the permission service whether the current user holds a specific permission item on
     * ricc_configitems in the ricc app. A tip is shown when the user does not.
     */
    private boolean isHasPermAndShowTip() {
        PermissionService permissionService =
                (PermissionService)ServiceFactory.getService(PermissionService.class);
        boolean hasPerm = permissionService.hasSpecificPerm(
                RequestContext.get().getCurrUserId(), "ricc", "ricc_configitems",
                "2EQ14YWDAHC7");
        if (!hasPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有批量打包的功能权限,请联系管理员处理。",
                    "BatchPackSchemePlugin_14", "sys-ricc-platform"));
            return false;
        }
        return true;
    }

    /**
     * Maps each row's item name to its transfer tips, keeping row order. Items without tips are
     * skipped, and two rows with the same item name keep the later tips.
     */
    private LinkedHashMap<String, String> getTransTipMap(DynamicObjectCollection packSchemeEntry) {
        LinkedHashMap<String, String> transTipMap = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : packSchemeEntry) {
            DynamicObject item = dynamicObject.getDynamicObject(ITEM);
            String itemName = item.getString("name");
            String transTips = item.getString("transtips");
            if (StringUtils.isNotEmpty(transTips)) {
                transTipMap.put(itemName, transTips);
            }
        }
        return transTipMap;
    }

    /**
     * Opens the modal ricc_fastaddpacket dialog. It is taller when tips exist, so they fit. A
     * blank scheme name falls back to the localized batch pack title. The created packet id
     * returns under addPacketClose.
     */
    private void openFastAddPacket(Map<String, String> transTipMap) {
        OrmLocaleValue localeValue = (OrmLocaleValue)this.getModel().getValue("name");
        String schemeName = localeValue.getLocaleValue();
        FormShowParameter formShowParameter = new FormShowParameter();
        if (StringUtils.isBlank(schemeName)) {
            schemeName = ResManager.loadKDString("批量打包", "BatchPackSchemePlugin_30", "sys-ricc-platform");
        }
        StyleCss style = new StyleCss();
        if (transTipMap != null && !transTipMap.isEmpty()) {
            style.setHeight("510px");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
        } else {
            style.setHeight("268px");
        }
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        formShowParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));
        formShowParameter.setCustomParam("schemeName", schemeName);
        formShowParameter.setFormId("ricc_fastaddpacket");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        this.getView().showForm(formShowParameter);
    }

    private void openPacketLogForm(String schemeNumber, boolean schemeIsSave) {
        // 查看日志
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_log", "bos_list",
                ShowType.MainNewTabPage, null, null, null, null);
        // 标识当前的方案是否已保存
        showParam.setCustomParam("isleachschemebumber", schemeIsSave);
        // 打包方案编码（列表打开后的打包方案编码 ）
        showParam.setCustomParam("packschemenumber", schemeNumber);
        // 页面标识由方案编码和根页面ID组成
        String pageId = this.getView().getFormShowParameter().getRootPageId();
        // Concatenating the scheme number with the root page id means the same scheme opened from
        // the same root page gets the same page id for its log tab.
        showParam.setPageId(schemeNumber + pageId);
        // 父页面ID
        String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
        showParam.setParentPageId(parentPageId);
        this.getView().showForm(showParam);
    }

    /**
     * Stores picked rows as JSON from primary key to label. The label field is chosen from the
     * first row: number wins over bill number when both are set, and a single space is used when
     * neither is. For ai_vchtemplate_configs the keys are parsed to Long. The shown count is the
     * size of the passed collection. An empty selection stores "{}" and shows a count of 0.
     */
    private void setManualSelectData(int rowIndex, ListSelectedRowCollection selectedRows, String entityNumber) {
        String numberField = null;
        int size = selectedRows.size();
        if (size > 0) {
            ListSelectedRow row = selectedRows.get(0);
            if (StringUtils.isNotEmpty(row.getBillNo())) {
                numberField = "billno";
            }
            if (StringUtils.isNotEmpty(row.getNumber())) {
                numberField = "number";
            }
        }
        Map<Object, String> dataIdNumberMaps = new HashMap<>(size);
        if ("number".equals(numberField)) {
            if (StringUtils.equals(entityNumber, "ai_vchtemplate_configs")) {
                selectedRows.forEach(
                        row -> dataIdNumberMaps.put(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())),
                                row.getNumber()));
            } else {
                selectedRows.forEach(
                        row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getNumber()));
            }
        } else if ("billno".equals(numberField)) {
            selectedRows.forEach(
                    row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), row.getBillNo()));
        } else {
            selectedRows
                    .forEach(row -> dataIdNumberMaps.put(row.getPrimaryKeyValue(), " "));
        }
        String dataStr = JSON.toJSONString(dataIdNumberMaps);
        this.getModel().setValue(MANUAL_SEL, String.format(
                ResManager.loadKDString("已选%d条", "BatchPackSchemePlugin_11", "sys-ricc-platform"), size), rowIndex);
        this.getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, rowIndex);
    }

    /**
     * The filter cell opens the condition editor for the row's entity, seeded with the stored
     * condition and the entity's property tree; the result returns under filtereditaction. The
     * dependency cell collects the row item's dependencies, splits them into addable,
     * packable-only-alone and not-transferable, and lets showRelyMessage report or confirm.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(FILTER_TERM, controlKey)) {
            int row = this.getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            DynamicObject item = (DynamicObject)this.getModel().getValue(ITEM, row);
            if (item == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择配置项", "BatchPackSchemePlugin_8", "sys-ricc-platform"));
                return;
            }
            // The full item is reloaded from the cache because the row value may not carry the
            // page's base data field.
            DynamicObject configItem =
                    BusinessDataServiceHelper.loadSingleFromCache(item.getPkValue(), "ricc_configitems");
            String formId = configItem.getString("page.basedatafield.number");
            formId = getVchTemplateEntity(formId);
            String conditionJson = (String)this.getModel().getValue(FILTER_TERM_STORE_TAG, row);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
            String flsNodes = SerializationUtils.toJsonString(treeNode);
            OpenFilterFormUtil.showConditionForm(this.getView(), conditionJson, formId, flsNodes, this.getPluginName(),
                    "filtereditaction");
        } else if (StringUtils.equals(RELY_CONFIG_ITEM, controlKey)) {
            // The preset flag is read from the scheme header, so a preset scheme blocks dependency
            // changes on every row.
            boolean isPreset = (boolean)this.getModel().getValue(ISPRESET);
            // 预置数据不允许修改
            if (isPreset) {
                this.getView().showTipNotification(ResManager.loadKDString("预置数据不允许修改", "BatchPackSchemePlugin_15",
                        "sys-ricc-platform"));
                return;
            }
            // 方案分录
            DynamicObjectCollection packEntity =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            // 当前的行
            int indexRow = this.getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            DynamicObject packItem = (DynamicObject)packEntity.get(indexRow);
            // 配置项
            DynamicObject itemConfig = (DynamicObject)packItem.get(ITEM);
            // 依赖的子分录
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            ArrayList<Object> canBatchPackList = new ArrayList<>();
            // 可添加至当前方案的配置项名称
            StringBuilder canBatchPackItemStr = new StringBuilder();
            // 支持传输但不支持批量打包的配置项名称
            StringBuilder cannotBatchPackItemStr = new StringBuilder();
            // 不支持传输的配置项名称
            StringBuilder cannotAddPacketStr = new StringBuilder();
            resolveRelyItem(relyConfigItem, canBatchPackList, canBatchPackItemStr, cannotBatchPackItemStr,
                    cannotAddPacketStr, indexRow);
            showRelyMessage(canBatchPackList, canBatchPackItemStr, cannotBatchPackItemStr, cannotAddPacketStr);
        }
    }

    /**
     * Sorts the dependency items of the row into three buckets by canexportall and
     * supportaddtopacket. Exportable items are offered for addition only when they are not already
     * a descendant of the row. Names are joined with a full-width comma, which showRelyMessage
     * strips at the end.
     */
    private void resolveRelyItem(DynamicObjectCollection relyConfigItem,
            ArrayList<Object> canBatchPackList,
            StringBuilder canBatchPackItemName, StringBuilder cannotBatchPackItemName,
            StringBuilder cannotAddPacketStr, int indexRow) {
        List<Object> ids = new ArrayList<>();
        // 处理依赖关系
        for (DynamicObject itemRow : relyConfigItem) {
            DynamicObject item = (DynamicObject)itemRow.get(RELYITEM);
            ids.add(item.get("id"));
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] configItems = BusinessDataServiceHelper.load("ricc_configitems",
                "id,name,supportaddtopacket,canexportall", qFilter.toArray());
        // 当前行下已存在的子分录配置项
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        // Descendants come from the id/pid walk, so dependencies already present elsewhere in the
        // entry, outside this row's subtree, are still offered.
        int[] entryNextRows = getEntryNextRows(entryEntity, indexRow);
        List<Object> existRelyPkList = new ArrayList<>(10);
        for (int entryNextRow : entryNextRows) {
            DynamicObject entryRow = (DynamicObject)entryEntity.get(entryNextRow);
            DynamicObject existRely = entryRow.getDynamicObject(ITEM);
            if (existRely != null) {
                existRelyPkList.add(existRely.getPkValue());
            }
        }
        for (DynamicObject item : configItems) {
            boolean canExportAll = item.getBoolean("canexportall");
            boolean canAddPacket = item.getBoolean("supportaddtopacket");
            Object itemPk = item.getPkValue();
            // Not exportable but transferable goes to the "pack separately" list; neither goes to
            // the "not transferable" list.
            if (!canExportAll) {
                if (canAddPacket) {
                    // 支持传输，但不支持批量打包
                    cannotBatchPackItemName.append(item.getString("name")).append('，');
                } else {
                    cannotAddPacketStr.append(item.getString("name")).append('，');
                }
            } else {
                if (!existRelyPkList.contains(itemPk)) {
                    canBatchPackItemName.append(item.get("name")).append('，');
                    canBatchPackList.add(item.getPkValue());
                }
            }
        }
    }

    /**
     * Builds one message from the non-empty buckets. With nothing addable, the message is only
     * shown as a tip. Otherwise the addable ids are cached and a confirmation is shown, and
     * confirmCallBack under CAN_BATCH_PACK_RELY inserts them as rows.
     */
    private void showRelyMessage(ArrayList<Object> canBatchPackList, StringBuilder canBatchPackItemStr,
            StringBuilder cannotBatchPackItemStr, StringBuilder cannotAddPacketStr) {
        String canBatchItems = JSON.toJSONString(canBatchPackList);
        StringBuilder msg = new StringBuilder();
        if (cannotAddPacketStr.length() > 0) {
            cannotAddPacketStr.deleteCharAt(cannotAddPacketStr.lastIndexOf("，"));
            msg.append(
                    String.format(ResManager.loadKDString("配置项【%s】不支持传输，请注意单独配置；", "BatchPackSchemePlugin_20",
                            "sys-ricc-platform"), cannotAddPacketStr));
        }
        if (cannotBatchPackItemStr.length() > 0) {
            cannotBatchPackItemStr.deleteCharAt(cannotBatchPackItemStr.lastIndexOf("，"));
            msg.append(
                    String.format(ResManager.loadKDString("配置项【%s】不支持批量打包，请注意单独传输；", "BatchPackSchemePlugin_21",
                            "sys-ricc-platform"), cannotBatchPackItemStr));
        }
        if (canBatchPackList.isEmpty()) {
            this.getView().showTipNotification(msg.toString());
        } else {
            this.getPageCache().put(CAN_BATCH_PACK_ITEM, canBatchItems);
            canBatchPackItemStr.deleteCharAt(canBatchPackItemStr.lastIndexOf("，"));
            msg.append(
                    String.format(ResManager.loadKDString("请确认是否添加【%s】配置项至当前方案；", "BatchPackSchemePlugin_22",
                            "sys-ricc-platform"), canBatchPackItemStr));
            this.getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CAN_BATCH_PACK_RELY, this));
        }
    }

    /**
     * Routes dialog results by action id. Picked items are appended as new rows after the current
     * last row. An edited condition is written into the current row's filter fields. A created
     * packet opens the one-key pack form. Manually picked records go to the focused row. A batch
     * filter is merged into matching filter rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (CHOOSE_ITEM.equals(actionId) && event.getReturnData() != null) {
            ListSelectedRowCollection items = (ListSelectedRowCollection)event.getReturnData();
            Object[] itemsPks = items.getPrimaryKeyValues();
            DynamicObjectCollection packItemEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems", QUERYFIELDS,
                    new QFilter[] {new QFilter("id", "in", itemsPks)});
            int entitySize = packItemEntity.size();
            for (int i = 0; i < configs.length; i++) {
                DynamicObject item = configs[i];
                // Indexes start at the current entry size, so new rows land after all existing
                // ones in the load's order.
                this.createRowAndSetVal(item, entitySize + i, false);
            }
            this.refreshItemRely();
        } else if ("filtereditaction".equals(actionId) && event.getReturnData() != null) {
            String conditionJson = (String)event.getReturnData();
            OpenFilterFormUtil.receiveCondition(this.getModel(), conditionJson, PACK_SCHEME_ENTRY, FILTER_TERM_STORE_TAG,
                    FILTER_TERM, FILTER_TERM_L);
        } else if ("addPacketClose".equals(actionId) && event.getReturnData() != null) {
            // Describes every filled row, including child rows, with its seq, localized name, form
            // id, import and page settings, and serialized filter. It passes them with the packet
            // id, the scheme id and this page id to the ricc_onekeypack form. Rows without an item
            // are left out of the array.
            Object packetId = event.getReturnData();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_onekeypack");
            DynamicObjectCollection packEntity =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            // 批量查询分录中的配置项
            Set<Object> itemsPkSet = new HashSet<>();
            for (DynamicObject itemRow : packEntity) {
                DynamicObject item = (DynamicObject)itemRow.get(ITEM);
                if (item != null) {
                    itemsPkSet.add(item.getPkValue());
                }
            }
            // All items are loaded in one query keyed by primary key, which avoids a lookup per
            // row when resolving each row's base data entity.
            DynamicObject[] queryData = BusinessDataServiceHelper.load("ricc_configitems",
                    "id,page,page.number,page.basedatafield.number", new QFilter("id", "in", itemsPkSet).toArray());
            Map<Object, DynamicObject> itemMapping = new HashMap<>(8);
            Arrays.stream(queryData).forEach(l -> itemMapping.put(l.getPkValue(), l));
            JSONArray jsonArrayItems = new JSONArray();
            for (int i = 0; i < packEntity.size(); i++) {
                DynamicObject itemRow = (DynamicObject)packEntity.get(i);
                JSONObject config = new JSONObject();
                DynamicObject item = (DynamicObject)itemRow.get(ITEM);
                if (item != null) {
                    config.put("seq", itemRow.get("seq"));
                    config.put("name", item.getLocaleString("name").getLocaleValue());
                    String formId = (String)item.get(PAGE_NUMBER);
                    config.put("formid", getVchTemplateEntity(formId));
                    config.put("importtype", item.get("importtype"));
                    config.put("pageenterparam", item.get("pageenterparam"));
                    config.put("id", item.get("id"));
                    config.put("pagetype", item.get("pagetype"));
                    config.put("custompage", item.get("custompage"));
                    DynamicObject dbItem = itemMapping.get(item.getPkValue());
                    String entityNumber = dbItem.getString("page.basedatafield.number");
                    // Row index i is passed, so the filter is built from the model row that
                    // matches the row being described.
                    QFilter qFilter = getEntryRowFilters(i, getVchTemplateEntity(entityNumber));
                    String filterStr = qFilter == null ? null : qFilter.toSerializedString();
                    config.put("filters", filterStr);
                    jsonArrayItems.add(config);
                }
            }
            Object packSchemeId = this.getModel().getDataEntity().getPkValue();
            formShowParameter.setCustomParam("packSchemeId", packSchemeId);
            formShowParameter.setCustomParam("packschemeentry", jsonArrayItems);
            formShowParameter.setCustomParam("packetId", packetId);
            formShowParameter.setCustomParam("parentPageId", this.getView().getPageId());
            formShowParameter.setCustomParam("formId", "ricc_onekeypack");
            Set<String> taskKeySet = new HashSet<>();
            taskKeySet.add("onekey_packet_task");
            // Registers the onekey_packet_task key with the pack form; isExecutingAndShowTip
            // checks this key before another pack starts.
            formShowParameter.setCustomParam("ricconcekey", taskKeySet);
            this.getView().showForm(formShowParameter);
        } else if (MANUAL_SELECT_CLOSE_ACTION.equals(actionId)) {
            // The picker was opened from the focused row, so the result is written there. An empty
            // entity number keeps the keys as returned.
            int rowIndex = this.getEntryOperationRowKey();
            Object returnData = event.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                this.setManualSelectData(rowIndex, selectedRows, "");
            }
        } else if (BATCH_ADD_FILTER_CLOSE_ACTION.equals(actionId) && event.getReturnData() != null) {
            Map<String, Object> returnDataMap = (Map<String, Object>)event.getReturnData();
            batchAddFilter(returnDataMap);
        }
    }

    /**
     * Merges one filter built in the batch dialog into every filter row whose entity can take it.
     * Field paths are reduced for the checks: "org.number" becomes "org_id" in one list and "org"
     * in the other. A row qualifies when its top-level properties contain either list and no
     * same-named field differs in type. New rows get a fresh CRCondition. Rows with a stored
     * condition get the new filter rows appended and their descriptions joined with " and ".
     */
    private void batchAddFilter(Map<String, Object> returnDataMap) {
        String defaultEntityNumber = (String)returnDataMap.get("entityNumber");
        defaultEntityNumber = getVchTemplateEntity(defaultEntityNumber);
        MainEntityType defaultEntityType = CommonUtil.getEntityTypeByFormId(defaultEntityNumber);
        Map<String, IDataEntityProperty> defaultEntityMapping = defaultEntityType.getAllFields();
        FilterCondition filterCondition = (FilterCondition)returnDataMap.get("filterCondition");
        List<SimpleFilterRow> newFilterRowList = filterCondition.getFilterRow();
        List<String> filterFields = newFilterRowList.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
        List<String> filterFields2 = new ArrayList<>(filterFields);
        for (int i = 0; i < filterFields.size(); i++) {
            String currentItem = filterFields.get(i);
            int dotIndex = currentItem.indexOf('.');
            if (dotIndex != -1) {
                String prefix = currentItem.substring(0, dotIndex);
                filterFields.set(i, prefix + "_id");
                filterFields2.set(i, prefix);
            }
        }
        // The filter text is built once against the dialog's entity with the view's user service,
        // and written back into the condition so the stored copy carries the readable expression.
        FilterBuilder filterBuilder = new FilterBuilder(defaultEntityType, filterCondition, true);
        filterBuilder.setUserService((IUserService)this.getView().getService(kd.bos.permission.api.IUserService.class));
        filterBuilder.buildFilter(false);
        String exprTran = filterBuilder.getFilterObject().getFilter();
        filterCondition.setFilter(exprTran);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        for (DynamicObject entryRow : entryEntity) {
            String dataSelection = (String)entryRow.get(DATA_SELECTION);
            if (StringUtils.equals(dataSelection, DataSelectWayEnum.FILTER_SELECT_WAY.getVal())) {
                DynamicObject configItem = (DynamicObject)entryRow.get(ITEM);
                String entityNumber = configItem.getString(PAGE_NUMBER);
                entityNumber = getVchTemplateEntity(entityNumber);
                MainEntityType rowEntityType = CommonUtil.getEntityTypeByFormId(entityNumber);
                DataEntityPropertyCollection properties = rowEntityType.getProperties();
                // Only the row entity's top-level properties are compared, so fields that sit
                // inside entries do not count as present.
                List<String> itemFields = (List<String>)properties.stream().map(IMetadata::getName).collect(Collectors.toList());
                Map<String, IDataEntityProperty> rowEntityMapping = rowEntityType.getAllFields();
                // 同名字段的类型是否一致
                boolean typeSame = isTypeSame(defaultEntityMapping, rowEntityMapping, filterFields, filterFields2);
                // 子实例的字段是否包含默认筛选框的字段
                boolean isContainsAll = itemFields.containsAll(filterFields) || itemFields.containsAll(filterFields2);
                if (isContainsAll && typeSame) {
                    String exportFilters = (String)entryRow.get(FILTER_TERM_STORE_TAG);
                    String saveExprTran;
                    String filterStore;
                    if (StringUtils.isBlank(exportFilters)) {
                        CRCondition condition = new CRCondition();
                        condition.setFilterCondition(filterCondition);
                        saveExprTran = exprTran;
                        filterStore = SerializationUtils.toJsonString(condition);
                    } else {
                        // The stored JSON is edited as plain maps. The new rows are appended both
                        // to the filterRow list inside the filterString JSON and to
                        // filterCondition's filterRow, so both stored forms stay in step.
                        Map<String, Object> oldFilterStoreMap =
                                (Map<String, Object>)SerializationUtils.fromJsonString(exportFilters, Map.class);
                        String oldFilterRowString = (String)oldFilterStoreMap.get("filterString");
                        LinkedHashMap<String, Object> filterRowMap =
                                (LinkedHashMap<String, Object>)SerializationUtils.fromJsonString(oldFilterRowString, Map.class);
                        List<LinkedHashMap<String, Object>> filterRowList =
                                (List<LinkedHashMap<String, Object>>)filterRowMap.getOrDefault("filterRow", new ArrayList<>());
                        filterRowList.addAll(createSimpleFilterRow(newFilterRowList));
                        filterRowMap.put("filterRow", filterRowList);
                        String newFilterRowString = SerializationUtils.toJsonString(filterRowMap);
                        oldFilterStoreMap.put("filterString", newFilterRowString);
                        LinkedHashMap<String, Object> filterConditionMap =
                                (LinkedHashMap<String, Object>)oldFilterStoreMap.getOrDefault("filterCondition", new LinkedHashMap<>());
                        List<LinkedHashMap<String, Object>> conditionList =
                                (List<LinkedHashMap<String, Object>>)filterConditionMap.getOrDefault("filterRow", new ArrayList<>());
                        conditionList.addAll(createSimpleFilterRow(newFilterRowList));
                        filterConditionMap.put("filterRow", conditionList);
                        oldFilterStoreMap.put("filterCondition", filterConditionMap);
                        filterStore = SerializationUtils.toJsonString(oldFilterStoreMap);
                        String oldExprTran = (String)entryRow.get(FILTER_TERM);
                        saveExprTran = oldExprTran + " and " + exprTran;
                    }
                    // Descriptions are cut to 2000 characters. The rows are set on the entity
                    // directly, which raises no change events, so updateView refreshes the grid
                    // afterwards.
                    entryRow.set(FILTER_TERM, StringUtils.limitStringLength(2000, saveExprTran));
                    entryRow.set(FILTER_TERM_L, StringUtils.limitStringLength(2000, saveExprTran));
                    entryRow.set(FILTER_TERM_STORE_TAG, filterStore);
                }
            }
        }
        this.getView().updateView(PACK_SCHEME_ENTRY);
        this.refreshItemRely();
    }

    /**
     * Returns true only when neither the reduced paths nor the prefixes hit a conflict. The inner
     * overload returns true on the first conflict it finds.
     */
    private boolean isTypeSame(Map<String, IDataEntityProperty> defaultMapping, Map<String, IDataEntityProperty> rowMapping,
            List<String> fields, List<String> fields2) {
        if (isTypeSame(fields, defaultMapping, rowMapping)) {
            return false;
        }
        if (isTypeSame(fields2, defaultMapping, rowMapping)) {
            return false;
        }
        return true;
    }

    /**
     * Reports a conflict when a field exists in both entities but with different property classes,
     * or when the row entity's property has a blank alias. Fields missing on either side are
     * skipped.
     */
    private boolean isTypeSame(List<String> fields2, Map<String, IDataEntityProperty> defaultMapping,
            Map<String, IDataEntityProperty> rowMapping) {
        for (String field : fields2) {
            IDataEntityProperty defaultProp = defaultMapping.get(field);
            IDataEntityProperty rowProp = rowMapping.get(field);

            if (defaultProp != null && rowProp != null) {
                if (defaultProp.getClass() != rowProp.getClass() || StringUtils.isBlank(rowProp.getAlias())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Converts filter rows into maps with the same keys the stored JSON uses, so they can be
     * appended to lists parsed from that JSON.
     */
    private List<LinkedHashMap<String, Object>> createSimpleFilterRow(List<SimpleFilterRow> newFilterRowList) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(newFilterRowList.size());
        for (SimpleFilterRow simpleFilterRow : newFilterRowList) {
            LinkedHashMap<String, Object> oneFilterRow = new LinkedHashMap<>(8);
            oneFilterRow.put("id", simpleFilterRow.getId());
            oneFilterRow.put("leftBracket", simpleFilterRow.getLeftBracket());
            oneFilterRow.put("compareType", simpleFilterRow.getCompareType());
            oneFilterRow.put("fieldName", simpleFilterRow.getFieldName());
            oneFilterRow.put("rightBracket", simpleFilterRow.getRightBracket());
            oneFilterRow.put("logic", simpleFilterRow.getLogic());
            oneFilterRow.put("value", simpleFilterRow.getValue());
            oneFilterRow.put("baseDataIds", simpleFilterRow.getBaseDataIds());
            result.add(oneFilterRow);
        }
        return result;
    }

    /**
     * Rows added by the user with no item get a disabled dependency cell. Rows created by
     * createRowAndSetVal carry the sysCreateRow flag and are skipped, since their cell state is
     * set afterwards.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int rowIndex = e.getInsertRow();
        DynamicObject itemRow = (DynamicObject)this.getModel().getValue(ITEM, rowIndex);
        String createRow = this.getPageCache().get("sysCreateRow");
        if (!StringUtils.equals(createRow, "syscreate")) {
            if (itemRow == null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {RELY_CONFIG_ITEM});
            }
        }
    }

    /**
     * Deleting rows can remove dependencies that other rows rely on, so cell states are recomputed
     * unless a bulk deletion in intelligentAddRelyData has set the suppression flag.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String schemeRowDelete = this.getView().getPageCache().get(SCHEME_ROW_DELETE);
        if (!StringUtils.equals(schemeRowDelete, "sys")) {
            this.refreshItemRely();
        }
    }

    /**
     * Applies confirmed dialogs. Approved dependencies are inserted under the focus row, which is
     * then expanded, colored and disabled. An approved selection-way switch uses the row and type
     * cached by dataSelectionChanged. An approved smart addition rebuilds children. A No answer
     * leaves the model as dataSelectionChanged set it back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CAN_BATCH_PACK_RELY.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String canExportConfigs = this.getPageCache().get(CAN_BATCH_PACK_ITEM);
            // The cached JSON list of ids was written by showRelyMessage. For each item,
            // createRowAndSetVal is called with isLower true, which uses insertEntryRow at the
            // focus row.
            List<Object> itemsPks = (List<Object>)JSON.parse(canExportConfigs);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems", QUERYFIELDS,
                    new QFilter[] {new QFilter("id", "in", itemsPks)});
            TreeEntryGrid entryGrid = this.getView().getControl(PACK_SCHEME_ENTRY);
            int focusRow = this.getModel().getEntryCurrentRowIndex(PACK_SCHEME_ENTRY);
            for (DynamicObject item : configs) {
                this.createRowAndSetVal(item, focusRow, true);
            }
            List<CellStyle> cellStyles = this.setForeColor(COLOR_BLACK, focusRow);
            entryGrid.setCellStyle(cellStyles);
            this.getView().setEnable(Boolean.FALSE, focusRow, new String[] {RELY_CONFIG_ITEM});
            entryGrid.expand(focusRow);
            this.refreshItemRely();
        } else if (DATA_SELECT_ACTION.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String dataSelectRow = this.getPageCache().get("dataselectrow");
            String dataSelectType = this.getPageCache().get("dataselecttype");
            // "filter" restores the filter way under the mark flag and clears the manual fields.
            // The other branch clears all filter fields, sets manual, and puts the "to be
            // selected" label on the current row.
            if (StringUtils.equals(dataSelectType, "filter")) {
                this.getPageCache().put(MARK_DATASELCTION, "sys");
                this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.FILTER_SELECT_WAY.getVal(),
                        Integer.parseInt(dataSelectRow));
                this.getPageCache().remove(MARK_DATASELCTION);
                this.selectMethodChangedClearData(Integer.parseInt(dataSelectRow), FILTER_TERM, MANUAL_SEL,
                        MANUAL_SELECT_DATA_TAG);
                this.getPageCache().remove(MARK_DATASELCTION);
            } else {
                this.selectMethodChangedClearData(Integer.parseInt(dataSelectRow), MANUAL_SEL, FILTER_TERM,
                        FILTER_TERM_STORE);
                this.getModel().setValue(FILTER_TERM_STORE_TAG, null, Integer.parseInt(dataSelectRow));
                this.getPageCache().put(MARK_DATASELCTION, "sys");
                this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(),
                        Integer.parseInt(dataSelectRow));
                this.getPageCache().remove(MARK_DATASELCTION);
                this.getModel().setValue(MANUAL_SEL,
                        ResManager.loadKDString("待选择", "BatchPackSchemePlugin_3", "sys-ricc-platform"));
            }
        } else if (INTELLIGENTADDRELYDATA.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            intelligentAddRelyData();
            this.refreshItemRely();
        }
    }

    /**
     * Rebuilds child rows for each selected row. It first loads the dependencies of all selected
     * rows in one cached query, then deletes each row's existing descendants and creates new
     * children from its manual data. levelAddRows carries the row shift caused by earlier rows.
     * For example, with rows [0,3] selected, row 0 losing 2 children and gaining 3 moves the old
     * row 3 to 4.
     */
    private void intelligentAddRelyData() {
        TreeEntryGrid entryGrid = (TreeEntryGrid)getView().getControl("packschemeentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entityData = this.getModel().getEntryEntity(PACK_SCHEME_ENTRY);
        List<Object> allRelyIds = new ArrayList<>(10);
        for (int rowIndex : selectRows) {
            DynamicObject packRow = (DynamicObject)entityData.get(rowIndex);
            DynamicObject itemConfig = (DynamicObject)packRow.get(ITEM);
            allRelyIds.addAll(getAllRelyPkList(itemConfig));
        }
        if (allRelyIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> allRelyItems = BusinessDataServiceHelper.loadFromCache(
                "ricc_configitems", new QFilter[] {new QFilter("id", "in", allRelyIds)});
        // 前面各行增删子分录造成的行号偏移量
        int levelAddRows = 0;
        List<Integer> newSelectRowsList = new ArrayList<>(10);
        for (int rowIndex : selectRows) {
            // The collection is reread each pass because the previous pass deleted and inserted
            // rows.
            entityData = (this.getModel().getDataEntity(true)).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
            rowIndex += levelAddRows;
            newSelectRowsList.add(rowIndex);
            // 需要重新删除的含有 该父节点的 子节点。
            int[] entryNextRows = getEntryNextRows(entityData, rowIndex);
            // 先删除原有子分录，再按依赖关系重新创建
            this.getView().getPageCache().put(SCHEME_ROW_DELETE, "sys");
            this.getModel().deleteEntryRows(PACK_SCHEME_ENTRY, entryNextRows);
            this.getPageCache().remove(SCHEME_ROW_DELETE);
            DynamicObject schemeRow = (DynamicObject)entityData.get(rowIndex);
            int newCreateRows = this.createSubLevelRowAndSetVal(allRelyItems, rowIndex, schemeRow);
            levelAddRows += newCreateRows - entryNextRows.length;
        }
        // The parent rows at their shifted indexes are expanded together so the new children are
        // visible.
        entryGrid.expandOne(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Resolves the parent item's entity (a PCLayout page is mapped to its form's entity type) and
     * loads the parent's picked records with the base data fields named in the dependency relation
     * fields. Then, for each dependency with an item marked canexportall, it inserts a child row
     * holding the referenced records. Returns the number of rows created. The parent must carry
     * manual JSON, as checked by whetherSmartAddData or written in addRelyDataFromTransfer.
     */
    private int createSubLevelRowAndSetVal(Map<Object, DynamicObject> allRelyItems, int rowIndex,
            DynamicObject schemeRow) {
        // 父节点配置项
        DynamicObject configItem = (DynamicObject)schemeRow.get(ITEM);
        // 父节点实体
        String entityNumber = configItem.getString(PAGE_NUMBER);
        entityNumber = getVchTemplateEntity(entityNumber);
        String configItemPageType = PageChangeUtil.getConfigItemPageType(entityNumber);
        MainEntityType entityType = null;
        if ("PCLayout".equals(configItemPageType)) {
            String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
            entityNumber = entityTypeId;
            entityType = EntityMetadataCache.getDataEntityType(entityTypeId);
        } else {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, IDataEntityProperty> entityBasePropMap = getBaseDataPropMap(properties, "");
        DynamicObjectCollection relyItemEntry = configItem.getDynamicObjectCollection(RELYITEMENTRY);
        StringBuilder relyRelationField = new StringBuilder();
        for (DynamicObject relyRow : relyItemEntry) {
            relyRelationField.append(relyRow.getString("relyrelationfield")).append(',');
        }
        // Relation fields of all dependency rows are joined and split again, so "org" and
        // "currency,taxrate" become [org, currency, taxrate]; the trailing empty piece is dropped
        // by split.
        String[] split = relyRelationField.toString().split(",");
        String queryF = getQueryFields(entityBasePropMap, split);
        String manualSelectData = schemeRow.getString(MANUAL_SELECT_DATA_TAG);
        Map<Object, String> data = JSON.parseObject(manualSelectData, Map.class);
        List<Object> ids = new ArrayList<>(data.keySet());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] loadRowData = BusinessDataServiceHelper.load(entityNumber, queryF, qFilter.toArray());
        int newRelyRow = 0;
        for (DynamicObject relyRow : relyItemEntry) {
            DynamicObject relyItemRow = (DynamicObject)relyRow.get(RELYITEM);
            if (relyItemRow == null) {
                continue;
            }
            Object relyItemId = relyItemRow.getPkValue();
            // The map must hold every dependency id; both callers fill it from the same dependency
            // entry.
            DynamicObject relyItem = allRelyItems.get(relyItemId);
            boolean canPackAll = relyItem.getBoolean("canexportall");
            if (canPackAll) {
                int newCreateRow = this.createRowAndSetVal(relyItem, rowIndex, true);
                String relyField = relyRow.getString("relyrelationfield");
                String relyPageNumber = relyItem.getString(PAGE_NUMBER);
                HashMap<Object, String> dataIdNumberMap =
                        getDataIdNumberMap(properties, entityBasePropMap, loadRowData, relyField, relyPageNumber);
                this.setManualInfo(newCreateRow, dataIdNumberMap);
                newRelyRow++;
            }
        }
        return newRelyRow;
    }

    /**
     * Collects the records referenced through the given relation fields in all loaded parent
     * records. Field names are matched to base data paths first. A path whose last segment is a
     * top-level property is read directly, and others are searched through entries. An empty or
     * unmatched relation field yields an empty map.
     */
    private HashMap<Object, String> getDataIdNumberMap(DataEntityPropertyCollection properties,
            Map<String, IDataEntityProperty> entityBasePropMap, DynamicObject[] loadRowData, String relyField,
            String relyPageNumber) {
        HashMap<Object, String> dataIdNumberMaps = new HashMap<>(16);
        if (relyField.length() > 0) {
            String[] rowFieldsArr = relyField.split(",");
            String fullNameField = getFilterFields(entityBasePropMap, rowFieldsArr);
            if (StringUtils.isBlank(fullNameField)) {
                return dataIdNumberMaps;
            }
            String[] queryRowFieldArr = fullNameField.split(",");
            for (DynamicObject oneData : loadRowData) {
                for (String field : queryRowFieldArr) {
                    IDataEntityProperty property = entityBasePropMap.get(field);
                    String[] dotFieldArr = field.split("\\.");
                    boolean containsKey = properties.containsKey(dotFieldArr[dotFieldArr.length - 1]);
                    if (containsKey) {
                        getDataValueToMap(oneData, field, dataIdNumberMaps, property, relyPageNumber);
                    } else {
                        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
                        getMatchValueFromDynamicCollection(oneData, field, dotFieldArr[dotFieldArr.length - 1], dataIdNumberMaps,
                                collectionProperties, property, relyPageNumber);
                    }
                }
            }
        }
        return dataIdNumberMaps;
    }

    /**
     * Searches entry collections for matchKey. The remaining path segments name the entries. The
     * first EntryProp whose name is among them and whose row type has matchKey is read for every
     * entry row, and the search returns. Otherwise nested collections of a named entry are
     * searched recursively. For "entry.sub.material", matchKey "material" leaves [entry, sub].
     */
    private void getMatchValueFromDynamicCollection(DynamicObject dataObj, String field, String matchKey,
            Map<Object, String> dataIdNumberMaps, List<ICollectionProperty> collectionProperties, IDataEntityProperty property,
            String relyPageNumber) {
        List<String> splitFields = new ArrayList<>(Arrays.asList(field.split("\\.")));
        splitFields.remove(matchKey);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            String collectionKey = collectionProperty.getName();
            boolean match = false;
            if (collectionProperty instanceof EntryProp) {
                for (String splitField : splitFields) {
                    if (collectionKey.equals(splitField)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dataObj.getDynamicObjectCollection(collectionKey);
            DynamicObjectType entryItemPropertyType = ((EntryProp)collectionProperty).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entryDynamicProperties = entryItemPropertyType.getProperties();
            if (entryDynamicProperties.containsKey(matchKey)) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    getDataValueToMap(dynamicObject, matchKey, dataIdNumberMaps, property, relyPageNumber);
                }
                return;
            }
            List<ICollectionProperty> entryCollectionProperties = entryDynamicProperties.getCollectionProperties(false);
            if (!entryCollectionProperties.isEmpty()) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    getMatchValueFromDynamicCollection(dynamicObject, field, matchKey, dataIdNumberMaps, entryCollectionProperties,
                            property, relyPageNumber);
                }
            }
        }
    }

    /**
     * Adds a referenced record to the map only when its entity name equals the dependency's page
     * number, keyed by primary key with its number as value. Multi base data values are read
     * through fbasedataid and the number property of the MulBasedataProp. Single references use
     * the number property of the dependency's BasedataEntityType. Null values add nothing.
     */
    private void getDataValueToMap(DynamicObject oneData, String matchKey, Map<Object, String> dataIdNumberMaps,
            IDataEntityProperty property, String relyPageNumber) {
        Object keyValueObj = oneData.get(matchKey);
        if (Objects.isNull(keyValueObj)) {
            return;
        }
        if (keyValueObj instanceof DynamicObjectCollection) {
            String numberProp = ((MulBasedataProp)property).getNumberProp();
            for (DynamicObject oneMulRelyData : (DynamicObjectCollection)keyValueObj) {
                DynamicObject oneMulRelyDataValue = oneMulRelyData.getDynamicObject("fbasedataid");
                if (StringUtils.equals(oneMulRelyDataValue.getDataEntityType().getName(), relyPageNumber)) {
                    dataIdNumberMaps.put(oneMulRelyDataValue.getPkValue(), oneMulRelyDataValue.getString(numberProp));
                }
            }
        } else if (keyValueObj instanceof DynamicObject) {
            DynamicObject relyData = (DynamicObject)keyValueObj;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(relyPageNumber);
            String numberProperty = ((BasedataEntityType)dataEntityType).getNumberProperty();
            if (StringUtils.equals(relyData.getDataEntityType().getName(), relyPageNumber)) {
                dataIdNumberMaps.put(relyData.getPkValue(), relyData.getString(numberProperty));
            }
        }
    }

    /**
     * Fills a generated child row. An empty map leaves the placeholder label, while a non-empty
     * one stores its JSON and count. The row is then switched to manual under the mark flag with
     * its filter fields disabled and emptied.
     */
    private void setManualInfo(int newRelyRow, Map<Object, String> dataIdNumberMaps) {
        String msg;
        if (dataIdNumberMaps.isEmpty()) {
            msg = ResManager.loadKDString("待选择", "BatchPackSchemePlugin_3", "sys-ricc-platform");
        } else {
            String dataStr = JSON.toJSONString(dataIdNumberMaps);
            msg = String.format(
                    ResManager.loadKDString("已选%d条", "BatchPackSchemePlugin_11", "sys-ricc-platform"),
                    dataIdNumberMaps.size());
            this.getModel().setValue(MANUAL_SELECT_DATA_TAG, dataStr, newRelyRow);
        }
        this.getModel().setValue(MANUAL_SEL, msg, newRelyRow);
        this.getPageCache().put(MARK_DATASELCTION, "sys");
        this.getModel().setValue(DATA_SELECTION, DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), newRelyRow);
        this.getPageCache().remove(MARK_DATASELCTION);
        this.selectMethodChangedClearData(newRelyRow, MANUAL_SEL, FILTER_TERM, FILTER_TERM_STORE);
    }

    /**
     * Returns the comma-joined paths from the base data map whose property name matches one of the
     * given fields. For example, "material" matches both "material" and "entry.material". Returns
     * "" when nothing matches.
     */
    private String getFilterFields(Map<String, IDataEntityProperty> entityAllPropMap, String[] split) {
        StringBuilder selectFields = new StringBuilder();
        for (String field : split) {
            if (StringUtils.isNotBlank(field)) {
                for (Map.Entry<String, IDataEntityProperty> entry : entityAllPropMap.entrySet()) {
                    IDataEntityProperty prop = entry.getValue();
                    if (StringUtils.equals(field, prop.getName())) {
                        String key = entry.getKey();
                        selectFields.append(key).append(',');
                    }
                }
            }
        }
        return selectFields.length() > 0 ? selectFields.deleteCharAt(selectFields.lastIndexOf(",")).toString() : "";
    }

    /**
     * Like getFilterFields, but for three-part paths it also adds both two-part prefixes. For
     * example, "entry.sub.material" yields "entry.sub", "sub.material" and the full path, so the
     * load brings the nested entries along. Duplicates are kept.
     */
    private String getQueryFields(Map<String, IDataEntityProperty> entityAllPropMap, String[] split) {
        StringBuilder selectFields = new StringBuilder();
        for (String field : split) {
            if (StringUtils.isNotBlank(field)) {
                for (Map.Entry<String, IDataEntityProperty> entry : entityAllPropMap.entrySet()) {
                    IDataEntityProperty prop = entry.getValue();
                    if (StringUtils.equals(field, prop.getName())) {
                        String key = entry.getKey();
                        String[] keyArr = key.split("\\.");
                        if (keyArr.length == 3) {
                            selectFields.append(keyArr[0]).append('.').append(keyArr[1]).append(',');
                            selectFields.append(keyArr[1]).append('.').append(keyArr[2]).append(',');
                        }
                        selectFields.append(key).append(',');
                    }
                }
            }
        }
        return selectFields.length() > 0 ? selectFields.deleteCharAt(selectFields.lastIndexOf(",")).toString() : "";
    }

    /**
     * Maps dotted paths to every BasedataProp and MulBasedataProp in the entity, recursing into
     * entries with their names as prefixes. A top-level "org" maps as "org", and "material" inside
     * entry "entryentity" maps as "entryentity.material".
     */
    private HashMap<String, IDataEntityProperty> getBaseDataPropMap(DataEntityPropertyCollection properties,
            String parentEntityName) {
        HashMap<String, IDataEntityProperty> result = new HashMap<>(16);
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)prop;
                String entryEntityName = "";
                if (StringUtils.isBlank(parentEntityName)) {
                    entryEntityName = entryProp.getName();
                } else {
                    entryEntityName = parentEntityName + "." + entryProp.getName();
                }
                DataEntityPropertyCollection entryProperties =
                        entryProp.getDynamicCollectionItemPropertyType().getProperties();
                HashMap<String, IDataEntityProperty> entryPropMap =
                        getBaseDataPropMap(entryProperties, entryEntityName);
                result.putAll(entryPropMap);
            } else {
                boolean isBaseProp =
                        prop instanceof BasedataProp || prop instanceof MulBasedataProp;
                if (isBaseProp) {
                    result.put(
                            StringUtils.isBlank(parentEntityName) ? prop.getName()
                                    : parentEntityName + "." + prop.getName(),
                            prop);
                }
            }
        }
        return result;
    }

    /**
     * Inserts a row when isLower is set, or creates one at the index otherwise, then fills the
     * item, dependency names and all four filter fields from the item. The sysCreateRow flag keeps
     * afterAddRow from disabling the new row's cell, and ITEM_CHANGED keeps propertyChanged from
     * refreshing per row. Returns the row index the model reports for the new row.
     */
    private int createRowAndSetVal(DynamicObject item, int index, boolean isLower) {
        this.getPageCache().put("sysCreateRow", "syscreate");
        int newRow;
        if (isLower) {
            newRow = this.getModel().insertEntryRow(PACK_SCHEME_ENTRY, index);
        } else {
            newRow = this.getModel().createNewEntryRow(PACK_SCHEME_ENTRY, index, null);
        }
        this.getPageCache().remove("sysCreateRow");
        this.getPageCache().put(ITEM_CHANGED, "sys");
        this.getModel().setValue(ITEM, item, newRow);
        this.getPageCache().remove(ITEM_CHANGED);
        String relyItemName = getRelyItemNameStr(item);
        this.getModel().setValue(RELY_CONFIG_ITEM, relyItemName, newRow);
        this.getModel().setValue(FILTER_TERM, item.get("exportfiltersdesc_l"), newRow);
        this.getModel().setValue(FILTER_TERM_L, item.get("exportfiltersdesc_l"), newRow);
        this.getModel().setValue(FILTER_TERM_STORE, item.get(FILTER_TERM_STORE), newRow);
        this.getModel().setValue(FILTER_TERM_STORE_TAG, item.get(FILTER_TERM_STORE_TAG), newRow);
        return newRow;
    }

    /**
     * Returns the indexes of all descendants of a row by matching pid against parent ids in the
     * rows after it. For rows 0(id A), 1(pid A, id B), 2(pid B), 3(pid A), the result for row 0 is
     * [1, 2, 3]. Children that sit above their parent are not found.
     */
    private static int[] getEntryNextRows(DynamicObjectCollection entryRows, int row) {
        List<Integer> nextRows = new ArrayList<>();
        Object id = ((DynamicObject)entryRows.get(row)).get("id");
        for (int i = row + 1; i < entryRows.size(); i++) {
            if (id.equals(((DynamicObject)entryRows.get(i)).get("pid"))) {
                nextRows.add(i);
                nextRows.addAll(Arrays.stream(getEntryNextRows(entryRows, i)).boxed().collect(Collectors.toList()));
            }
        }
        return nextRows.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * For each row, queries the exportable dependencies of its item. A row with none gets its
     * dependency cell disabled; the rest are colored and enabled by setIconVisibleAndCol. It runs
     * a query per row, so calling it once after bulk changes avoids repeated queries.
     */
    private void refreshItemRely() {
        DynamicObjectCollection packEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        EntryGrid entryGrid = this.getView().getControl(PACK_SCHEME_ENTRY);
        for (int i = 0; i < packEntity.size(); i++) {
            DynamicObject packItem = (DynamicObject)packEntity.get(i);
            DynamicObject itemConfig = (DynamicObject)packItem.get(ITEM);
            ArrayList<Object> relyPk = getCanBatchPackRelyPkList(itemConfig);
            if (relyPk.isEmpty()) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {RELY_CONFIG_ITEM});
            } else {
                entryGrid.setCellStyle(setIconVisibleAndCol(i, relyPk));
            }
        }
    }

    // 凭证模板配置页面对应的实体为凭证模板
    private String getVchTemplateEntity(String entityNumber) {
        // Any other entity number is returned unchanged.
        if (StringUtils.equals("ai_vchtemplate_configs", entityNumber)) {
            entityNumber = "ai_vchtemplate";
        }
        return entityNumber;
    }

    /**
     * Compares against the items of every row in the entry, not just this row's children. With
     * dependencies [5, 7] and rows holding 5 and 7 anywhere, the cell is disabled and shown in the
     * black color; otherwise it is enabled and shown in the canary color.
     */
    private List<CellStyle> setIconVisibleAndCol(int indexRow, ArrayList<Object> relyPk) {
        ArrayList<Object> entryItemPk = getEntryItemPkList();
        List<CellStyle> cellStyles;
        if (entryItemPk.containsAll(relyPk)) {
            this.getView().setEnable(Boolean.FALSE, indexRow, new String[] {RELY_CONFIG_ITEM});
            cellStyles = this.setForeColor(COLOR_BLACK, indexRow);
        } else {
            this.getView().setEnable(Boolean.TRUE, indexRow, new String[] {RELY_CONFIG_ITEM});
            cellStyles = this.setForeColor(COLOR_CANARY, indexRow);
        }
        return cellStyles;
    }

    /**
     * Enables the new way's cell, disables the old way's cell, and empties the old way's display
     * field and its stored field.
     */
    private void selectMethodChangedClearData(int rowIndex, String changedType, String changedBeforeType,
            String changedBeforeTypeStore) {
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {changedType});
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {changedBeforeType});
        this.getModel().setValue(changedBeforeType, null, rowIndex);
        this.getModel().setValue(changedBeforeTypeStore, null, rowIndex);
    }


    /**
     * Collects the item's dependency ids, showing a tip with the item name and 1-based dependency
     * row for each empty dependency, then keeps only the ids whose items have canexportall set.
     * The result follows the query's order rather than the entry's.
     */
    private ArrayList<Object> getCanBatchPackRelyPkList(DynamicObject itemConfig) {
        ArrayList<Object> relyPkList = new ArrayList<>();
        if (itemConfig != null) {
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            for (int i = 0; i < relyConfigItem.size(); i++) {
                DynamicObject relyRow = (DynamicObject)relyConfigItem.get(i);
                DynamicObject relyItem = (DynamicObject)relyRow.get(RELYITEM);
                if (relyItem == null) {
                    this.getView().showTipNotification(CommonConstant.getRelyItemIsNullTip(itemConfig.getString("name"), i + 1));
                } else {
                    relyPkList.add(relyItem.getPkValue());
                }
            }

        }
        QFilter qFilterId = new QFilter("id", "in", relyPkList);
        QFilter qFilterCanExportAll = new QFilter("canexportall", "=", Boolean.TRUE);
        DynamicObjectCollection canExportRelys = QueryServiceHelper.query("ricc_configitems", "id,canexportall",
                new QFilter[] {qFilterId.and(qFilterCanExportAll)});
        relyPkList.clear();
        for (DynamicObject canExportRely : canExportRelys) {
            relyPkList.add(canExportRely.get("id"));
        }

        return relyPkList;
    }

    /**
     * Collects the ids of all dependencies of the item without checking canexportall; empty
     * dependency rows and a null item add nothing.
     */
    private ArrayList<Object> getAllRelyPkList(DynamicObject itemConfig) {
        ArrayList<Object> relyPkList = new ArrayList<>();
        if (itemConfig != null) {
            DynamicObjectCollection relyConfigItem = itemConfig.getDynamicObjectCollection(RELYITEMENTRY);
            for (DynamicObject relyRow : relyConfigItem) {
                DynamicObject relyItem = (DynamicObject)relyRow.get(RELYITEM);
                if (relyItem == null) {
                    continue;
                }
                relyPkList.add(relyItem.getPkValue());
            }
        }
        return relyPkList;
    }

    /**
     * Collects the item ids of all filled rows, including child rows.
     */
    private ArrayList<Object> getEntryItemPkList() {
        DynamicObjectCollection packEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(PACK_SCHEME_ENTRY);
        ArrayList<Object> entryItemPk = new ArrayList<>();
        for (DynamicObject packItem : packEntity) {
            DynamicObject item = (DynamicObject)packItem.get(ITEM);
            if (item != null) {
                entryItemPk.add(item.getPkValue());
            }
        }
        return entryItemPk;
    }

    /**
     * Joins the localized names of the item's dependencies with an ASCII comma, so dependencies A
     * and B give "A,B". An item without dependencies gives "".
     */
    private String getRelyItemNameStr(DynamicObject item) {
        DynamicObjectCollection relyConfigItem = item.getDynamicObjectCollection(RELYITEMENTRY);
        StringBuilder relyItemName = new StringBuilder();
        for (DynamicObject rely : relyConfigItem) {
            DynamicObject relyItem = (DynamicObject)rely.get(RELYITEM);
            if (relyItem != null) {
                relyItemName.append(relyItem.getLocaleString("name").getLocaleValue()).append(',');
            }
        }
        if (relyItemName.length() > 0) {
            relyItemName.deleteCharAt(relyItemName.lastIndexOf(","));
        }
        return relyItemName.toString();
    }

    /**
     * Opens the manual record picker for the focused row with the current selection preselected,
     * unless the scheme is preset or the item's entity cannot be listed. The picker uses the named
     * limit plugin and the item's page entry parameters, and returns under
     * MANUAL_SELECT_CLOSE_ACTION. The cts_layoutscheme_listf7 form is replaced by bos_listf7.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldKey = evt.getFieldName();
        if (MANUAL_SEL.equals(fieldKey)) {
            int rowKey = this.getEntryOperationRowKey();
            // 如果是预置项，则已选数据的超链接不能点击
            boolean isPreset = (boolean)this.getModel().getValue(ISPRESET);
            if (isPreset) {
                this.getView().showTipNotification(ResManager.loadKDString("预置数据不允许修改", "BatchPackSchemePlugin_15",
                        "sys-ricc-platform"));
                return;
            }
            FormConfig listFormConfig = this.getFormConfigByEntryItem(rowKey);
            if (listFormConfig == null) {
                return;
            }
            String entityNumber = listFormConfig.getEntityTypeId();
            String f7ListFormId = listFormConfig.getF7ListFormId();
            if ("cts_layoutscheme_listf7".equals(f7ListFormId)) {
                f7ListFormId = "bos_listf7";
            }
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(entityNumber, f7ListFormId,
                    ShowType.Modal, null, null, "",
                    "kd.bos.ext.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin");
            DynamicObject itemConfig = (DynamicObject)this.getModel().getValue(ITEM, rowKey);
            String pageParam = (String)itemConfig.get("pageenterparam");
            ShowParameterUtil.setPageEnterParam(listShowParameter, pageParam);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setShowApproved(false);
            listShowParameter.setF7Style(0);
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            listShowParameter.getOpenStyle().setInlineStyleCss(style);
            listShowParameter.setShowTitle(false);
            listShowParameter.setLookUp(true);
            // 选择的值
            List<Object> selectPks = null;
            // Preselection uses the keys converted to the entity's key type, so the picker can
            // match them against its own rows.
            selectPks = this.getManualSelectedPks(rowKey);
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            selectPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
            listShowParameter.setListSelectedRowCollection(selectedRows);
            listShowParameter.setCustomParam("entityNumber", entityNumber);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_SELECT_CLOSE_ACTION));
            this.getView().showForm(listShowParameter);
        }
    }
}
