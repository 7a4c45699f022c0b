/*
 * Flags pages that have condition-required fields when a configuration item is transported by
 * Excel import and export. Three guards run in order and each marks the item "ignore": a
 * dynamic-form page type, supportaddtopacket set to false, and an import type other than "excel".
 * When all three pass, PageChangeUtil supplies the page's condition-required combo items. Any
 * items give "failed" with their values joined by commas, and no items give "success". A fixed set
 * of page numbers only adds a note to the failure message.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.common.util.PageChangeUtil;

public class ConditionMustFieldCheck extends AbstractConfigCheckItem {
    @Override
    public void doAction(Map<String, Object> paramsMap) {
        // Pages listed here still fail, but their log gets an extra note saying they are handled
        // specially.
        List<String> excludePageNumbers = Arrays.asList("am_accountbank", "bd_accountbanks", "am_accountbank2", "srm_index", "im_invqueryconf");
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        String pageNumber = ((DynamicObject) configItem.get("page")).getString("basedatafield.number");
        String pageType = configItem.getString("pagetype");
        Boolean supportAddToPacket = configItem.getBoolean("supportaddtopacket");
        String importType = configItem.getString("importtype");

        if ("bos_dynamicform".equals(pageType)) {
            setCheckResult("ignore");
            final String resultMsg = ResManager.loadKDString(
                    "配置项为动态表单，无需检查。",
                    "ConditionMustFieldCheck_1", "sys-ricc-platform");
            setLog(resultMsg);
            return;
        }

        // Comparing against Boolean.FALSE means only an explicit false skips the check; a null
        // value would continue.
        if (Boolean.FALSE.equals(supportAddToPacket)) {
            setCheckResult("ignore");
            String msg = ResManager.loadKDString(
                    "配置项不支持传输，无需检查。",
                    "ConditionMustFieldCheck_2", "sys-ricc-platform");
            setLog(msg);
            return;
        }

        // A null import type also lands here, because the constant-first equals returns false and
        // the item is ignored.
        if (!"excel".equals(importType)) {
            setCheckResult("ignore");
            String msg = ResManager.loadKDString(
                    "配置项传输方式不为Excel导入导出，无需检查。",
                    "ConditionMustFieldCheck_3", "sys-ricc-platform");
            setLog(msg);
            return;
        }

        List<ComboItem> conditionMustItems = PageChangeUtil.getConditionMustItems(pageNumber);

        if (!conditionMustItems.isEmpty()) {
            setCheckResult("failed");
            // The combo values become the message text; for example, items with values "a" and "b"
            // give "a,b".
            List<String> conditionMustFields = conditionMustItems.stream().map(ComboItem::getValue).collect(Collectors.toList());

            // The joined field list is passed as the argument for the %1$s placeholder.
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString(
                    "存在条件必录字段【%1$s】。",
                    "ConditionMustFieldCheck_4", "sys-ricc-platform",
                    String.join(",", conditionMustFields)));

            // The note is appended after the main message, and the result set above stays
            // "failed".
            if (excludePageNumbers.contains(pageNumber)) {
                stringBuilder.append(ResManager.loadKDString(
                        "已特殊处理。",
                        "ConditionMustFieldCheck_0", "sys-ricc-platform"));
            }
            setLog(stringBuilder.toString());
        } else {
            setCheckResult("success");
        }
    }
}
