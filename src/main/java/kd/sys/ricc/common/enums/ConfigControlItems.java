/*
 * Names the switch fields in the environment control entry; getValue returns the field key to
 * read.
 */
package kd.sys.ricc.common.enums;

/**
 * 环境管控项：参数设置中环境管控分录（enventry）的开关字段
 */
public enum ConfigControlItems {

    /**
     * 允许被远程同步
     */
    CAN_REMOTE_SYNC("canremotesync");

    private String value;

    ConfigControlItems(String value) {
        this.value = value;
    }

    /**
     * @return java.lang.String 环境管控分录中的字段
     */
    public String getValue() {
        return this.value;
    }
}
