/*
 * Three result kinds with the string codes stored in reports and entries; getVal returns the
 * stored code.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据对比结果：报告的对比结果、每条数据的对比结果及每个字段的差异类型
 */
public enum CompareDataResultEnum {

    /**
     * 无差异
     */
    NO_DIFFERENCE("0"),

    /**
     * 有差异
     */
    DIFFERENCE("1"),

    /**
     * 有差异但已忽略
     */
    IGNORE("2");

    private final String val;

    CompareDataResultEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }

    /**
     * 按两边的值是否相等取对比结果
     *
     * @param isEquals 值是否相等
     * @return kd.sys.ricc.common.enums.CompareDataResultEnum 相等为无差异，否则为有差异
     */
    public static CompareDataResultEnum valueOf(boolean isEquals) {
        // Overloads the generated valueOf(String) for boolean input: valueOf(true) gives
        // NO_DIFFERENCE ("0") and valueOf(false) gives DIFFERENCE ("1"); IGNORE is never returned
        // here.
        return isEquals ? NO_DIFFERENCE : DIFFERENCE;
    }
}
