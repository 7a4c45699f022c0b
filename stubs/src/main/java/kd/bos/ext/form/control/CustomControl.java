// Stand-in for the Kingdee platform's custom control: the data sent to its front-end component is printed as JSON.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

public class CustomControl extends Control {

    public void setData(Object data) {
        Host.print("CONTROL " + getKey() + " DATA " + JSON.toJSONString(data));
    }
}
