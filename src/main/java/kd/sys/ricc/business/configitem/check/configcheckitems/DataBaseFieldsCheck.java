/*
 * Reports page fields or entries that have no database backing, because transporting such a page
 * may lose their data. Dynamic-form configuration items are ignored. Other pages are passed by
 * number to PageChangeUtil.getNoSaveFieldsOrEntry. A non-empty returned string fails the check and
 * is inserted into the message, and an empty one passes it.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 判断页面中是否存在数据库为空的字段或分录
 */
public class DataBaseFieldsCheck extends AbstractConfigCheckItem {
    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");
        String pageType = configItem.getString("pagetype");
        if ("bos_dynamicform".equals(pageType)) {
            setCheckResult("ignore");
            final String checkLog = ResManager.loadKDString(
                    "配置项为动态表单，无需检查。",
                    "DataBaseFieldsCheck_0", "sys-ricc-platform");
            setLog(checkLog);
            return;
        }
        // The page's base-data number identifies the form whose fields are inspected.
        String pageNumber = ((DynamicObject) configItem.get("page")).getString("basedatafield.number");
        String illegalField = PageChangeUtil.getNoSaveFieldsOrEntry(pageNumber);
        // The utility returns the offending names as one string, which appears verbatim in the
        // %1$s slot.
        if (!StringUtils.isEmpty(illegalField)) {
            setCheckResult("failed");
            final String checkLog = ResManager.loadKDString(
                    "存在数据库为空字段【%1$s】，传输可能会丢失该字段数据，建议先评估该字段是否为实际数据字段，如果确实需要传输可以使用Excel传输方式，并增加导入导出插件进行处理。",
                    "DataBaseFieldsCheck_1", "sys-ricc-platform");
            String log = String.format(checkLog, illegalField);
            setLog(log);
        } else {
            setCheckResult("success");
        }
    }
}
