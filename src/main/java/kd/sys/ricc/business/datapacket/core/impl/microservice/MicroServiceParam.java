/*
 * Carries what identifies one microservice call (cloud, app, service and method) plus the single
 * map argument handed to that method. It is a mutable holder filled field by field before the
 * call, and nothing is checked here, so each field stays null until its setter runs.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.Map;

/**
 * @Description 微服务调用参数：云、应用、服务、方法及传给方法的参数
 */
public class MicroServiceParam {

    /**
     * 云编码，为空或平台云（WFS、DEV、EIP、SYS）时调用平台应用的微服务
     */
    private String cloudNumber;

    /**
     * 应用编码
     */
    private String appNumber;

    /**
     * 微服务名称
     */
    private String serviceName;

    /**
     * 方法名
     */
    private String methodName;

    /**
     * 传给方法的参数（作为一个Map参数传入）
     */
    private Map<String, Object> paras;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    /**
     * 保存给定的map本身（调用方之后对map的修改在调用时生效）
     *
     * @param paras 参数
     */
    public void setParas(Map<String, Object> paras) {
        // The reference is stored as given, so a null map stays null and getParas returns the
        // caller's own map rather than a copy.
        this.paras = paras;
    }

    @Override
    public String toString() {
        // The output leaves out paras, so printing this object never shows argument values; a
        // fresh instance prints all four fields as null.
        return "MicroServiceParam{cloudNumber=" + cloudNumber + ", appNumber=" + appNumber + ", serviceName="
                + serviceName + ", methodName=" + methodName + "}";
    }
}
