/*
 * Maps base data change-permission choices to the string codes stored in the dropdown field;
 * getVal returns that code.
 */
package kd.sys.ricc.common.enums;

/**
 * 基础资料变更权限类型（参数设置环境管控分录 ricc_initconfig.enventry.changepermtype 的下拉项）
 * 下拉项值：
 * 0 有新增和修改权限：受控配置项不做限制；
 * 1 无新增和修改权限：受控配置项的页面加入“禁用新增”“禁用修改”业务角色；
 * 2 无数据：不做限制
 */
public enum BaseDataRightEnum {

    /**
     * 有新增和修改权限
     */
    HAVE_NEWANDCHANGE_PERM("0"),

    /**
     * 无数据
     */
    NO_DATA("2");

    private String val;

    BaseDataRightEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
