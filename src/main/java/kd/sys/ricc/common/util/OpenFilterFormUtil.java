/*
 * Drives a round trip to the condition form. showConditionForm opens it with the entity, its field
 * tree and any existing condition, and registers a close callback. The plugin named there later
 * passes the returned JSON to receiveCondition, which parses it as a CRCondition and writes its
 * description and the raw JSON into the current entry row.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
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
        // The three values go in under the keys entitynumber, treenodes and condition, and a null
        // condition is still put into the map.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("entitynumber", entityNumber);
        customParams.put("treenodes", fieldTreeJson);
        customParams.put("condition", conditionJson);
        FormShowParameter showParameter = ShowParameterUtil.simpleFormShowParameter(CONDITION_FORM, customParams);
        // The plugin class name and action id let the caller's close handler tell which request
        // has returned.
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        view.showForm(showParameter);
    }

    /**
     * 接收条件设置界面返回的条件，写入分录当前行：条件JSON串和条件描述
     *
     * @param model 数据模型
     * @param conditionJson 条件（CRCondition）的JSON串，为空时不处理
     * @param entryKey 分录标识
     * @param storeTagKey 保存条件JSON串的字段
     * @param descKey 条件描述字段
     * @param descLocaleKey 条件描述的多语言字段
     */
    public static void receiveCondition(IDataModel model, String conditionJson, String entryKey, String storeTagKey,
            String descKey, String descLocaleKey) {
        // Blank JSON leaves the row unchanged, so the previous condition stays.
        if (StringUtils.isBlank(conditionJson)) {
            return;
        }
        // The row index is read once, so the description, its multilingual copy and the JSON all
        // go to the same row.
        int row = model.getEntryCurrentRowIndex(entryKey);
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String desc = condition.getExprDesc();
        model.setValue(descKey, desc, row);
        model.setValue(descLocaleKey, desc, row);
        model.setValue(storeTagKey, conditionJson, row);
    }
}
