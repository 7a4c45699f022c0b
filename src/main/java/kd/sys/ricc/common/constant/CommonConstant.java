/*
 * Supplies localized prompts and templates from one resource project. Some methods return finished
 * messages, while others return templates that still hold placeholders for the caller to fill in.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共常量与公共提示语
 */
public class CommonConstant {

    /**
     * Resource project name shared by every lookup in this class.
     */
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    private CommonConstant() {
    }

    /**
     * 配置项的依赖配置项已被删除时的提示
     *
     * @param itemName 配置项名称
     * @param rowIndex 依赖配置项分录行号（从1开始）
     * @return java.lang.String 提示语
     */
    public static String getRelyItemIsNullTip(String itemName, int rowIndex) {
        // The text is loaded first and then formatted, so translations must keep %1$s and %2$s;
        // for example, item "A" with rowIndex 3 gives a message naming item A and row 3.
        return String.format(ResManager.loadKDString("配置项“%1$s”的依赖配置项第%2$s行数据不存在，可能已被删除，请检查配置项设置。",
                "CommonConstant_0", SYS_RICC_PLATFORM), itemName, rowIndex);
    }

    /**
     * 勾选数据清单的序号列标题
     *
     * @return java.lang.String 序号
     */
    public static String getSerialNumTitle() {
        return ResManager.loadKDString("序号", "CommonConstant_1", SYS_RICC_PLATFORM);
    }

    /**
     * 勾选数据清单的标题行，格式化参数依次为两次实体名称
     *
     * @return java.lang.String 标题行模板
     */
    public static String getSelectedTitle() {
        // The returned template still holds %1$s, %2$s and %n; the caller formats it with the
        // entity name twice, and %n becomes the line separator, giving a tab-separated header line
        // after the serial-number title.
        return getSerialNumTitle() + ResManager.loadKDString("\t\t%1$s编码\t\t%2$s名称%n", "CommonConstant_2",
                SYS_RICC_PLATFORM);
    }

    /**
     * 文件导入失败的提示，格式化参数为文件名
     *
     * @return java.lang.String 提示语模板
     */
    public static String getImportFileErrorTip() {
        // A single %s is left for the caller to fill with the file name.
        return ResManager.loadKDString("文件“%s”导入失败。", "CommonConstant_3", SYS_RICC_PLATFORM);
    }

    /**
     * 没有批量打包权限的提示
     *
     * @return java.lang.String 提示语
     */
    public static String getBatchPackPerm() {
        return ResManager.loadKDString("您没有打包方案的查看权限，无法使用批量打包，请联系管理员授权。", "CommonConstant_4",
                SYS_RICC_PLATFORM, new Object[0]);
    }

    /**
     * 传输包同步任务的名称
     *
     * @return java.lang.String 名称
     */
    public static String getMsgTransferPacketName() {
        return ResManager.loadKDString("同步传输包", "CommonConstant_5", SYS_RICC_PLATFORM);
    }

    /**
     * 传输任务进度中处理内容的名称
     *
     * @return java.lang.String 名称
     */
    public static String getMsgTransferTaskName() {
        return ResManager.loadKDString("传输包", "CommonConstant_6", SYS_RICC_PLATFORM);
    }
}
