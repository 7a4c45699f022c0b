/*
 * Keeps the import template selection field and the stored template id field in step. One method
 * fills the selection from the id when a record loads, and the other writes the id whenever the
 * selection changes.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 配置项导入模板处理工具类：导入模板字段用于选择和显示，保存的是导入模板ID字段
 */
public class ImportTemplateChangeUtil {

    /**
     * 导入模板字段
     */
    private static final String IMPORT_TEMPLATE = "importtemplate";

    /**
     * 导入模板ID字段
     */
    private static final String IMPORT_TEMPLATE_ID = "importtemplateid";

    private ImportTemplateChangeUtil() {
    }

    /**
     * 按导入模板ID设置导入模板字段，用于加载配置项时显示已保存的导入模板
     *
     * @param view 配置项页面
     */
    public static void importTemplateIdChange(IFormView view) {
        IDataModel model = view.getModel();
        Object templateId = model.getValue(IMPORT_TEMPLATE_ID);
        String templateIdStr = templateId == null ? "" : templateId.toString().trim();
        // Null, blank and "0" all count as no template, so an id of 0L clears the selection field
        // instead of looking up a template.
        if (StringUtils.isEmpty(templateIdStr) || "0".equals(templateIdStr)) {
            model.setValue(IMPORT_TEMPLATE, null);
        } else {
            // The trimmed id string is passed as the value of the selection field.
            model.setValue(IMPORT_TEMPLATE, templateIdStr);
        }
    }

    /**
     * 导入模板变化时同步导入模板ID，清空导入模板时一并清空
     *
     * @param importTemplate 导入模板，可为空
     * @param view 配置项页面
     */
    public static void importTemplateChangeId(DynamicObject importTemplate, IFormView view) {
        // Clearing the selection writes null into the id field.
        view.getModel().setValue(IMPORT_TEMPLATE_ID, importTemplate == null ? null : importTemplate.getPkValue());
    }
}
