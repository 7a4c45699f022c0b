// Stand-in for the Kingdee platform's show parameter of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Meta;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows;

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
        Meta.Form form = Meta.form(billFormId);
        return new FormConfig(form.listPlugins, form.appId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** whether audited data shows in the list; the stand-in's lists filter by their QFilters only */
    public void setShowApproved(boolean showApproved) {
    }

    /** the rows ticked when the list opens */
    public void setListSelectedRowCollection(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
