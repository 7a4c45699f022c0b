/*
 * Sends small UI changes to a form view. It blanks the tip text of one or more buttons by sending
 * each one a metadata update with empty localized content, and it hands a list of cell styles to
 * an entry grid found by its key.
 */
package kd.sys.ricc.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.IFormView;

/**
 * 页面控件处理工具类
 */
public class FormViewUtil {

    private static final String TIPS = "tips";

    private static final String CONTENT = "content";

    private FormViewUtil() {
    }

    /**
     * 清除一个按钮上的提示
     *
     * @param buttonKey 按钮标识
     * @param view 页面
     */
    public static void cleanButtonTips(String buttonKey, IFormView view) {
        // Wraps the single key in a one-element list so both overloads share the same update loop.
        cleanButtonTips(Collections.singletonList(buttonKey), view);
    }

    /**
     * 清除按钮上的提示（按钮置灰时用于说明原因的提示，按钮可用时清除）
     *
     * @param buttonKeys 按钮标识
     * @param view 页面
     */
    public static void cleanButtonTips(List<String> buttonKeys, IFormView view) {
        for (String buttonKey : buttonKeys) {
            Map<String, Object> tips = new HashMap<>(1);
            tips.put(CONTENT, new LocaleString(""));
            Map<String, Object> controlMetadata = new HashMap<>(1);
            controlMetadata.put(TIPS, tips);
            // Each button gets its own pair of maps shaped as tips → content → empty LocaleString,
            // so the update replaces only that control's tip content.
            view.updateControlMetadata(buttonKey, controlMetadata);
        }
    }

    /**
     * 设置分录表格单元格的样式
     *
     * @param cellStyles 单元格样式（行、字段、颜色）
     * @param entryKey 分录标识
     * @param view 页面
     */
    public static void setCellStyle(List<CellStyle> cellStyles, String entryKey, IFormView view) {
        EntryGrid entryGrid = view.getControl(entryKey);
        entryGrid.setCellStyle(cellStyles);
    }
}
