// Stand-in for the Kingdee platform's list view: rows of the bill's entity, filtered and ordered by the list plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Orm;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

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
            DynamicObject row = rows.get(index);
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            if (row.getDataEntityType().getProperty("number") != null) {
                selected.setNumber(row.getString("number"));
            }
            if (row.getDataEntityType().getProperty("name") != null) {
                selected.setName(row.getString("name"));
            }
            selectedRows.add(selected);
        }
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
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
            showForm(bill);
        }
        return result;
    }

    @Override
    protected void afterServiceOperate(String type, OperationResult result) {
        refresh();
    }
}
