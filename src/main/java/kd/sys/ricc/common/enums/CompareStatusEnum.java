/*
 * Codes "A", "B" and "C" for in progress, finished and abnormally stopped, read through getVal.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据对比报告的对比状态（ricc_datacompare_rpt.comparestatus）
 */
public enum CompareStatusEnum {

    /**
     * 进行中
     */
    BEGINNING("A"),

    /**
     * 已完成
     */
    FINISHED("B"),

    /**
     * 异常终止
     */
    UNUSUAL_STOP("C");

    private final String val;

    CompareStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
