// Stand-in for the Kingdee platform's bill and base-data view.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}
