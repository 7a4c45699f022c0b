package kd.sys.ricc.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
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
            view.updateControlMetadata(buttonKey, controlMetadata);
        }
    }
}
