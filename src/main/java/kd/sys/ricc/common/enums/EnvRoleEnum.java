/*
 * Environment roles, each carrying a stored code, a default display name and a resource id for
 * localization. fromVal turns a stored code back into a role, and getName gives the localized
 * name.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 环境角色（ricc_initconfig.envrole、环境管控分录envtypeinfo、ricc_destaccount.evntype）
 */
public enum EnvRoleEnum {

    /**
     * 开发环境
     */
    DEV("DEV", "开发环境", "EnvRoleEnum_0"),

    /**
     * 测试环境
     */
    SIT("SIT", "SIT环境", "EnvRoleEnum_1"),

    /**
     * 用户验收环境
     */
    UAT("UAT", "UAT环境", "EnvRoleEnum_2"),

    /**
     * 生产环境
     */
    PROD("PROD", "生产环境", "EnvRoleEnum_3");

    private String val;

    private String displayName;

    private String resourceId;

    EnvRoleEnum(String val, String displayName, String resourceId) {
        this.val = val;
        this.displayName = displayName;
        this.resourceId = resourceId;
    }

    /**
     * @return java.lang.String 环境角色名称
     */
    public String getName() {
        // The display name is the fallback text when no translation exists for the resource id.
        return ResManager.loadKDString(displayName, resourceId, "sys-ricc-platform");
    }

    /**
     * 按值获取环境角色
     *
     * @param val 环境角色值
     * @return kd.sys.ricc.common.enums.EnvRoleEnum 环境角色，无法识别时返回null
     */
    public static EnvRoleEnum fromVal(String val) {
        // A linear scan with exact, case-sensitive matching: "DEV" finds DEV, while "dev", an
        // unknown code or null all fall through to return null.
        for (EnvRoleEnum role : values()) {
            if (role.val.equals(val)) {
                return role;
            }
        }
        return null;
    }
}
