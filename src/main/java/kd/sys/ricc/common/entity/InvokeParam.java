/*
 * Serializable carrier for a front-end callback: a request id, the callback function name, the
 * business payload and an optional follow-up action. Each is read and written through a plain
 * getter and setter pair with no validation.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;

/**
 * 前端回调实体参数
 *
 */
public class InvokeParam implements Serializable {

    private static final long serialVersionUID = 6438237889959340329L;

    private String uuidString;//请求的唯一识别码
    private String frontMethod;//前端注册的回调函数名
    /**
     * Declared as Object, so any payload fits, but Java serialization of this object throws
     * NotSerializableException if the payload itself is not Serializable.
     */
    private Object dataObject;//请求的业务数据
    private String callbackEndMethod;//回调后前端执行的json对象，如果为空或null，则不执行任何动作

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getFrontMethod() {
        return frontMethod;
    }

    public void setFrontMethod(String frontMethod) {
        this.frontMethod = frontMethod;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    public String getCallbackEndMethod() {
        return callbackEndMethod;
    }

    public void setCallbackEndMethod(String callbackEndMethod) {
        this.callbackEndMethod = callbackEndMethod;
    }
}
