/*
 * Control modes with the code stored in the configuration; getMode returns the code, "2" for
 * strong control.
 */
package kd.sys.ricc.common.enums;

/**
 * 参数设置的管控方式（ricc_initconfig.configtype），对应一套预置的环境管控分录数据
 */
public enum ControlMode {

    /**
     * 强管控：仅开发环境可制作传输包，其余环境只接收、同步传输包
     */
    STRONG_CONTROL("2");

    private String mode;

    ControlMode(String mode) {
        this.mode = mode;
    }

    /**
     * @return java.lang.String 管控方式的值
     */
    public String getMode() {
        return this.mode;
    }
}
