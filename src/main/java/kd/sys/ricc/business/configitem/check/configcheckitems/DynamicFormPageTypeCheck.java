/*
 * Checks that an item whose page is a dynamic form in metadata is also configured with page type
 * bos_dynamicform. It fails the item when it is not, and ignores pages of any other model type.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.common.util.PageChangeUtil;

/**
 * 动态表单页面类型检查器
 */
public class DynamicFormPageTypeCheck extends AbstractConfigCheckItem {

    /**
     * Page type key that PageChangeUtil returns for dynamic form model pages; only this value
     * triggers the comparison.
     */
    private final static String DYNAMIC_FORM_MODEL_KEY = "DynamicFormModel";

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        String pageNumber = ((DynamicObject)configItem.get("page"))
                .getString("basedatafield.number");

        // The actual page type is looked up from the page base data number and compared with the
        // item's configured pagetype field.
        String configItemPageType = PageChangeUtil.getConfigItemPageType(pageNumber);
        if (DYNAMIC_FORM_MODEL_KEY.equals(configItemPageType)) {
            String pageType = configItem.getString("pagetype");
            if ("bos_dynamicform".equals(pageType)) {
                setCheckResult("success");
                return;
            }

            setCheckResult("failed");
            String log = ResManager.loadKDString("列表表单类型系统为动态表单，配置为标准列表页面，进入数据列表时会造成错误，" +
                            "建议修改列表表单类型与原表单保持一致。",
                    "DynamicFormPageTypeCheck_0",
                    "sys-ricc-platform",
                    new Object[0]);
            setLog(log);
            return;
        }
        setCheckResult("ignore");
        String log = ResManager.loadKDString("该配置项的列表表单类型不是动态表单，无需检查。",
                "DynamicFormPageTypeCheck_1",
                "sys-ricc-platform",
                new Object[0]);
        setLog(log);
    }
}
