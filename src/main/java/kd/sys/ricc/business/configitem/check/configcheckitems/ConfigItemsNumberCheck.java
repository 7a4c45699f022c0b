/*
 * Detects duplicate configuration item numbers by querying the primary keys of every
 * ricc_configitems record whose number equals this item's number. Because the item itself is among
 * the matches, more than one key means another item shares the number. In that case the check
 * fails with the number in the message; otherwise it succeeds.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;

/**
 * 检查是否存在与该配置项编码相同的其他配置项
 */
public class ConfigItemsNumberCheck extends AbstractConfigCheckItem {
    @Override
    public void doAction(Map<String, Object> paramsMap) {

        DynamicObject configItem = (DynamicObject) paramsMap.get("configItem");

        String configItemNo = configItem.getString("number");

        QFilter configItemNoF = new QFilter("number", "=", configItemNo);

        List<Object> configItemPks = QueryServiceHelper.queryPrimaryKeys("ricc_configitems", configItemNoF.toArray(), null, -1);

        // For example, two keys (this item plus one other) give "failed", while a single key gives
        // "success".
        if (configItemPks.size() > 1) {
            setCheckResult("failed");
            final String resultMsg = ResManager.loadKDString("存在编码【%1$s】重复的配置项，可能会造成传输同步异常，建议修改配置项编码，保持编码唯一性。",
                    "ConfigItemsNumberCheck_0", "sys-ricc-platform");
            String log = String.format(resultMsg, configItemNo);
            setLog(log);
        } else {
            setCheckResult("success");
        }

    }
}
