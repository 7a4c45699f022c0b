/*
 * Data selection ways with stored codes: "A" for a filter and "B" for manual choice.
 */
package kd.sys.ricc.common.enums;

/**
 * 打包方案分录的数据选择方式（ricc_packscheme.packschemeentry.dataselection）
 */
public enum DataSelectWayEnum {

    /**
     * 过滤条件选择
     */
    FILTER_SELECT_WAY("A"),

    /**
     * 手工选择
     */
    MANUAL_SELECT_WAY("B");

    private String val;

    DataSelectWayEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
