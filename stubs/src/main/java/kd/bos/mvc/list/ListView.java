// Stand-in for the Kingdee platform's list view: rows of the bill's entity, filtered and ordered by the list plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Orm;

public class ListView extends AbstractListView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private static final String NEW_OPERATE = "kd.bos.form.operate.New";

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<QFilter> defaultFilters = new ArrayList<>();
    private static final String LIST_KEY = "billlistap";
    private int currentRow = -1;

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** the user ticks rows by their index in the list */
    public void select(List<Integer> indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(rowInfo(index));
            currentRow = index;
        }
    }

    private ListSelectedRow rowInfo(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        if (row.getDataEntityType().getProperty("number") != null) {
            selected.setNumber(row.getString("number"));
        }
        if (row.getDataEntityType().getProperty("name") != null) {
            selected.setName(row.getString("name"));
        }
        if (row.getDataEntityType().getProperty("billno") != null) {
            selected.setBillNo(row.getString("billno"));
        }
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow < 0 || currentRow >= rows.size() ? null : rowInfo(currentRow);
    }

    /** the user clicks a row of the list control: it becomes the current row */
    public void rowClick(int index) {
        currentRow = index;
        BillList list = getControl(LIST_KEY);
        list.rowClick(index);
    }

    /** the user clicks the hyperlink of a field in a row; unless a plug-in cancels, the row's bill opens */
    public void hyperLinkClick(String fieldName, int index) {
        if (!java.util.Arrays.asList(selectedRows.getPrimaryKeyValues()).contains(rows.get(index).getPkValue())) {
            // 点击超链接的行成为选中行
            select(java.util.Collections.singletonList(index));
        }
        currentRow = index;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(LIST_KEY), fieldName, index));
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(rows.get(index).getPkValue());
            showForm(bill);
        }
    }

    /** the list opens: its columns and filter panel are built, then its rows are read */
    public void opened() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : getForm().entityType.getProperties()) {
            if (!(p instanceof EntryProp)) {
                columns.add(p::getName);
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(getForm().commonFilters);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columnsArgs);
                ((AbstractListPlugin) plugin).filterContainerInit(filterArgs);
            }
        }
        for (FilterColumn column : filterArgs.getFilterColumns().values()) {
            if (column.getDefaultValues() != null && !column.getDefaultValues().isEmpty()) {
                // 多选的默认值：基础资料按id
                String field = column.getFieldName();
                int dot = field.indexOf('.');
                defaultFilters.add(new QFilter(dot > 0 ? field.substring(0, dot) + ".id" : field, "in", column.getDefaultValues()));
            }
            if (column.getDefaultValue() != null) {
                String field = column.getFieldName();
                int dot = field.indexOf('.');
                // 基础资料字段的默认值为id；按编码等属性设置的默认值（如batchpackscheme.number）按该属性过滤
                defaultFilters.add(dot > 0 && column.getDefaultValue().matches("\\d+")
                        ? new QFilter(field.substring(0, dot) + ".id", "=", Long.parseLong(column.getDefaultValue()))
                        : new QFilter(field, "=", column.getDefaultValue()));
            }
        }
        refresh();
        Object[] preselected = ((ListShowParameter) getFormShowParameter()).getSelectedRows();
        if (preselected != null) {
            List<Integer> ticked = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                for (Object pk : preselected) {
                    if (String.valueOf(pk).equals(String.valueOf(rows.get(i).getPkValue()))) {
                        ticked.add(i);
                    }
                }
            }
            select(ticked);
        }
    }

    /** on a lookup list, btnok returns the ticked rows to the parent and closes the list */
    @Override
    public void click(String key) {
        ListShowParameter p = (ListShowParameter) getFormShowParameter();
        if (p.isLookUp() && "btnok".equalsIgnoreCase(key)) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            picked.addAll(p.isMultiSelect() || selectedRows.isEmpty() ? selectedRows : selectedRows.subList(0, 1));
            returnDataToParent(picked);
            close();
            return;
        }
        super.click(key);
    }

    /** a bill opened from the list closed */
    public void childClosed(FormView child) {
        CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
        if (callBack != null && NEW_OPERATE.equals(callBack.getClassName())) {
            BillClosedCallBackEvent e = new BillClosedCallBackEvent(this, callBack, child.getModel().getDataEntity().getPkValue());
            for (AbstractFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billClosedCallBack(e);
                }
            }
        }
        refresh();
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(defaultFilters);
        filters.addAll(treeFilters());
        SetFilterEvent filterEvent = new SetFilterEvent(filters);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filterEvent);
            }
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.init(getBillFormId(), filters, filterEvent.getOrderBy());
        DynamicObjectCollection pageData = new DynamicObjectCollection(getForm().entityType, null);
        pageData.addAll(provider.getData(0, -1));
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(pageData);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforePackageData(packageEvent);
            }
        }
        rows = pageData;
    }

    /** the filters of the current tree node: none for a plain list */
    protected List<QFilter> treeFilters() {
        return new ArrayList<>();
    }

    @Override
    public void updateView() {
        refresh();
    }

    @Override
    protected DynamicObject[] dataForOperation() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), getForm().entityType);
    }

    @Override
    protected OperationResult doOperate(String operateKey, String type, kd.bos.dataentity.OperateOption option) {
        OperationResult result = super.doOperate(operateKey, type, option);
        if ("refresh".equals(type)) {
            refresh();
        } else if ("importdata".equals(type)) {
            // 引入：打开平台的引入数据界面，带上实体、保存操作与引入插件
            kd.bos.form.FormShowParameter importStart = new kd.bos.form.FormShowParameter();
            importStart.setFormId("bos_importstart");
            importStart.setCustomParam("BillFormId", getBillFormId());
            importStart.setCustomParam("ListName", getForm().name);
            importStart.setCustomParam("OperateKey", kd.bos.entity.EntityMetadataCache.getDataEntityOperations(getBillFormId()).getSave());
            importStart.setCustomParam("SetNULL", "false");
            java.util.List<String> importPlugins = getForm().operations.get(operateKey.toLowerCase()).plugins;
            importStart.setCustomParam("ImportPlugin", importPlugins.isEmpty() ? "" : importPlugins.get(0));
            showForm(importStart);
        } else if ("new".equals(type)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setCloseCallBack(new CloseCallBack(NEW_OPERATE, operateKey));
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            for (AbstractFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(e);
                }
            }
            showForm(bill);
        } else if ("copy".equals(type) && !selectedRows.isEmpty()) {
            // 复制：以第一个选中的单据的数据打开新单据
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            for (AbstractFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(e);
                }
            }
            showForm(bill);
        }
        return result;
    }

    @Override
    protected void afterServiceOperate(String type, OperationResult result) {
        refresh();
    }
}
