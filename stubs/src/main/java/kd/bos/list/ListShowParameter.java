// Stand-in for the Kingdee platform's show parameter of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Meta;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private Object[] selectedPks;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** a list opens with the list plug-ins of its bill */
    @Override
    protected FormConfig newFormConfig() {
        if (billFormId == null) {
            // 不属于某个单据的列表表单（如平台的运行日志）
            return super.newFormConfig();
        }
        Meta.Form form = Meta.form(billFormId);
        return new FormConfig(form.listPlugins, form.appId);
    }

    /** a lookup list returns the ticked rows to its parent (button btnok) */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /** the style of an F7 list; the stand-in shows every list alike */
    public void setF7Style(int f7Style) {
    }

    /** whether the list skips the permission check; the stand-in's lists check none */
    public void setHasRight(boolean hasRight) {
    }

    /** the primary keys of the rows ticked when the list opens */
    public void setSelectedRows(Object[] selectedPks) {
        this.selectedPks = selectedPks;
    }

    public Object[] getSelectedRows() {
        return selectedPks;
    }

    /** the list's filter: its filters and order take the place of the list's own */
    public void setListFilterParameter(ListFilterParameter filterParameter) {
        listFilterParameter.getQFilters().clear();
        listFilterParameter.getQFilters().addAll(filterParameter.getQFilters());
        listFilterParameter.setOrderBy(filterParameter.getOrderBy());
    }

    /** whether disabled data shows in the list; the stand-in's lists filter by their QFilters only */
    public void setShowUsed(boolean showUsed) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** whether audited data shows in the list; the stand-in's lists filter by their QFilters only */
    public void setShowApproved(boolean showApproved) {
    }

    /** the rows ticked when the list opens */
    public void setListSelectedRowCollection(ListSelectedRowCollection selectedRows) {
        setSelectedRows(selectedRows.getPrimaryKeyValues());
    }
}
