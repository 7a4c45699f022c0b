// Stand-in for the Kingdee platform's event when a bill opened from a list closes.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

public class BillClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient CloseCallBack closeCallBack;
    private final transient Object pkId;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object pkId) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.pkId = pkId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getPkId() {
        return pkId;
    }
}
