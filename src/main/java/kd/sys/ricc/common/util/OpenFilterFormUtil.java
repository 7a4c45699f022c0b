package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 打开过滤条件设置界面的工具类：条件设置界面确定后返回条件（CRCondition）的JSON串
 */
public class OpenFilterFormUtil {

    /**
     * 条件设置界面
     */
    private static final String CONDITION_FORM = "botp_crcondition";

    private OpenFilterFormUtil() {
    }

    /**
     * 打开条件设置界面
     *
     * @param view 当前页面
     * @param conditionJson 已设置的条件JSON串，可为空
     * @param entityNumber 过滤的实体标识
     * @param fieldTreeJson 实体的字段树JSON串，供选择过滤字段
     * @param pluginName 接收关闭回调的插件类名
     * @param actionId 关闭回调标识
     */
    public static void showConditionForm(IFormView view, String conditionJson, String entityNumber,
            String fieldTreeJson, String pluginName, String actionId) {
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("entitynumber", entityNumber);
        customParams.put("treenodes", fieldTreeJson);
        customParams.put("condition", conditionJson);
        FormShowParameter showParameter = ShowParameterUtil.simpleFormShowParameter(CONDITION_FORM, customParams);
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        view.showForm(showParameter);
    }
}
