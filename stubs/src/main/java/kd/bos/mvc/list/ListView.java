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

public class ListView extends FormView implements IListView {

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
        if (row.getDataEntityType().getProperty("number") != null) {
            selected.setNumber(row.getString("number"));
        }
        if (row.getDataEntityType().getProperty("name") != null) {
            selected.setName(row.getString("name"));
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
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columnsArgs);
                ((AbstractListPlugin) plugin).filterContainerInit(filterArgs);
            }
        }
        for (FilterColumn column : filterArgs.getFilterColumns().values()) {
            if (column.getDefaultValue() != null) {
                String field = column.getFieldName();
                int dot = field.indexOf('.');
                defaultFilters.add(dot > 0 ? new QFilter(field.substring(0, dot) + ".id", "=", Long.parseLong(column.getDefaultValue()))
                        : new QFilter(field, "=", column.getDefaultValue()));
            }
        }
        refresh();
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
        DynamicObjectCollection pageData = new DynamicObjectCollection(getForm().entityType, null);
        pageData.addAll(Orm.query(getBillFormId(), filters.toArray(new QFilter[0]), filterEvent.getOrderBy(), -1));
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
