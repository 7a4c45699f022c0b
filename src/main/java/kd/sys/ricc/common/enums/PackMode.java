/*
 * Ways of adding data to a packet, with stored codes "1" and "2".
 */
package kd.sys.ricc.common.enums;

/**
 * 添加到传输包的方式：直接添加（选择数据添加），一键打包（打包方案批量打包）
 */
public enum PackMode {

    /**
     * 直接添加
     */
    ADD_DIRECTLY("1"),

    /**
     * 一键打包
     */
    ONE_KEY_PACK("2");

    private String value;

    PackMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
