// Stand-in for the Kingdee platform's close callback of a class that is not a plug-in of the parent view.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent callBack);
}
