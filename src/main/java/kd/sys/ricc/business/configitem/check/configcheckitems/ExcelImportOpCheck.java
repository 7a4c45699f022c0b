/*
 * Applies only to items transferred by Excel import and export. It fails them when the page entity
 * has no operation of type importdata, and otherwise succeeds.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.business.configitem.check.util.ConfigCheckItemUtil;

/**
 * Excel导入操作检查器
 */
public class ExcelImportOpCheck extends AbstractConfigCheckItem {

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");
        String importType = configItem.getString("importtype");

        // Any other import type, including null, is ignored because only Excel transfer relies on
        // the entity's import operation.
        if (!"excel".equals(importType)){
            setCheckResult("ignore");
            String log = ResManager.loadKDString("该配置项的传输方式不是Excel导入导出，无须检查。",
                    "ExcelImportOpCheck_1",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }

        String pageNumber = ((DynamicObject)configItem.get("page"))
                .getString("basedatafield.number");

        // The operation lookup uses the page base data number, not the configuration item's own
        // number.
        boolean haveImportOp = ConfigCheckItemUtil.isHaveOpType(pageNumber, "importdata");
        if (!haveImportOp) {
            setCheckResult("failed");
            String log = ResManager.loadKDString("传输方式为Excel导入导出，但配置项实体无导入导出操作，会造成数据打包和同步错误，" +
                            "建议评估修改配置项使用JSON导入导出或其他传输方式。",
                    "ExcelImportOpCheck_0",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }
        setCheckResult("success");
    }
}
