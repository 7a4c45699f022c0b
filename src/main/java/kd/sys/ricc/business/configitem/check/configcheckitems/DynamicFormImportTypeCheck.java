/*
 * Fails a dynamic-form configuration item whose transfer type is json or excel, succeeds for any
 * other transfer type, and ignores items whose page type is not bos_dynamicform.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;

/**
 * 动态表单页面传输方式检查器
 */
public class DynamicFormImportTypeCheck extends AbstractConfigCheckItem {


    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        String pageType = configItem.getString("pagetype");
        // The page type comes from the item's own pagetype field, not from page metadata.
        if (!"bos_dynamicform".equals(pageType)) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("该配置项的列表表单类型不是动态表单，无需检查。",
                    "DynamicFormImportTypeCheck_1",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }

        String importType = configItem.getString("importtype");
        // Only these two literal values fail; any other import type, including null or empty,
        // reaches success.
        if ("json".equals(importType) || "excel".equals(importType)) {
            setCheckResult("failed");
            String log = ResManager.loadKDString("页面类型为动态表单，但传输方式为JSON或Excel，会造成数据传输错误," +
                            "建议修改传输方式为插件或微服务导入导出，通过代码实现。",
                    "DynamicFormImportTypeCheck_0",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }

        setCheckResult("success");
    }
}
