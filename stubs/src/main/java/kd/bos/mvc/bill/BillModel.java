// Stand-in for the Kingdee platform's data model of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.FormDataModel;

public class BillModel extends FormDataModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
