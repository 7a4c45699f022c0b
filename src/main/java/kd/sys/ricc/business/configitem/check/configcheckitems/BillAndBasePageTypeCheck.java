/*
 * Checks that a configuration item's list form type matches the list form id that the form
 * metadata cache reports for the item's page. The configuration item is read from paramsMap under
 * "configItem", and the outcome is reported through the inherited setCheckResult and setLog.
 * Dynamic-form and custom page types are marked "ignore" without any lookup. Otherwise the check
 * is "success" on a match, "failed" with both ids in the message on a mismatch, and "failed" when
 * no list configuration can be found.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;

/**
 * 检查单据或基础资料类型配置项“列表表单类型”字段是否与元数据中的“列表展现表单标识”值一致
 */
public class BillAndBasePageTypeCheck extends AbstractConfigCheckItem {
    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");
        String pageType = configItem.getString("pagetype");
        String I18_BillAndBasePageTypeCheck_0 = ResManager.loadKDString("该配置项的列表表单类型为动态表单或者自定义，无需检查。", "BillAndBasePageTypeCheck_0", "sys-ricc-platform");
        // The constant-first comparison keeps a null pagetype from throwing at this point.
        if ("bos_dynamicform".equals(pageType) || "custom".equals(pageType)) {
            setCheckResult("ignore");
            setLog(I18_BillAndBasePageTypeCheck_0);
            return;
        }
        // The page field is a base-data reference, and its number is the form key used for the
        // metadata lookup.
        String pageNumber = ((DynamicObject) configItem.get("page")).getString("basedatafield.number");
        String I18_BillAndBasePageTypeCheck_1 = ResManager.loadKDString("列表表单类型系统为%1$s，配置项为%2$s，进入数据列表时会造成与原菜单不一致,建议修改列表表单类型与原表单保持一致。", "BillAndBasePageTypeCheck_1", "sys-ricc-platform", new Object[0]);
        String I18_BillAndBasePageTypeCheck_2 = ResManager.loadKDString("无法获取单据列表相关配置，请确认列表表单类型是否正确。", "BillAndBasePageTypeCheck_2", "sys-ricc-platform", new Object[0]);
        FormConfig listConfig = FormMetadataCache.getListFormConfig(pageNumber);
        if (listConfig != null) {
            String listFormId = listConfig.getListFormId();
            if (!pageType.equals(listFormId)) {
                setCheckResult("failed");
                // The argument order fills %1$s with the id from metadata and %2$s with the
                // configured type.
                String log = String.format(I18_BillAndBasePageTypeCheck_1, listFormId, pageType);
                setLog(log);
            } else {
                setCheckResult("success");
            }
        } else {
            // A missing list configuration counts as a failure rather than a skip.
            setCheckResult("failed");
            setLog(I18_BillAndBasePageTypeCheck_2);
        }

    }
}
