// Stand-in for the Kingdee platform's show parameter of a bill or base-data form.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private OperationStatus status;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** a bill opens new without a primary key, else to edit */
    public OperationStatus getBillStatus() {
        return getStatus();
    }

    @Override
    public OperationStatus getStatus() {
        if (status != null) {
            return status;
        }
        return pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }

    /** the status to open in; ADDNEW with a primary key opens a copy of that bill */
    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
