/*
 * Builds the parameter map for exporting an entity's import template, carrying the entity name and
 * number, the parent page id, the template id and the current request context.
 */
package kd.sys.ricc.business.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Excel导出传入参数 Helper
 */
public class ExcelExportHelper {

    /**
     * Returns a new map on each call; null arguments are stored as null values.
     */
    public static Map<String, Object> prepareExportParams(String entityName,
        String entityNumber, String pageId, Long importTemplateId) {
        /* 准备导出模板参数 */
        Map<String, Object> params = new HashMap<>(9);
        // 非浮窗填充
        params.put("fillparent", false);
        // 目标实体名称
        params.put("entityname", entityName);
        // 父级pageID
        params.put("parentpageid", pageId);
        // 目标实体编码
        params.put("entitynumber", entityNumber);
        params.put("requestcontext", RequestContext.get());
        // 模板Id
        params.put("templateId", importTemplateId);
        params.put("byList", false);
        // 使用导入的列表类型
        params.put("EXPORT_LIST_TYPE", "IMPT");
        // 是否是单据视图的导出
        params.put("billViewExport", false);
        return params;
    }

}
