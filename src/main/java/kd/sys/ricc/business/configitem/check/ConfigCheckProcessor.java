/*
 * Builds one check item object per row of a health check bill's check item entry, then runs them
 * in order against each config item passed to check. Each object is created by class name from the
 * check item's impl field and carries that row's exclusion list. The same objects and the same seq
 * counter are reused across every call to check. A suspend flag in the ricc app cache is polled
 * before each check item.
 */
package kd.sys.ricc.business.configitem.check;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;

public class ConfigCheckProcessor {

    private List<AbstractConfigCheckItem> checkItems;

    /**
     * Not reset between calls to check, so sequence numbers keep rising across config items: with
     * 3 check items, the first config item gets 0, 1, 2 and the second gets 3, 4, 5.
     */
    private int seq = 0;

    public List<AbstractConfigCheckItem> getCheckItems() {
        return checkItems;
    }

    private void setCheckItems(List<AbstractConfigCheckItem> checkItems) {
        this.checkItems = checkItems;
    }

    public static ConfigCheckProcessor build(DynamicObject configCheckBill) {
        ConfigCheckProcessor checkProcessor = new ConfigCheckProcessor();
        DynamicObjectCollection checkItemEntry = configCheckBill.getDynamicObjectCollection(ConfigCheckConstants.CHECK_ITEM_ENTRY);
        List<AbstractConfigCheckItem> checkItemList = new ArrayList<>(checkItemEntry.size());
        for (DynamicObject entry : checkItemEntry) {
            DynamicObject checkItem = entry.getDynamicObject(ConfigCheckConstants.TASK_CHECKITEMS);
            String plugin = checkItem.getString("impl");
            // The class named by impl must extend AbstractConfigCheckItem, otherwise this cast
            // throws ClassCastException.
            AbstractConfigCheckItem configCheckItem = (AbstractConfigCheckItem)TypesContainer.createInstance(plugin);
            configCheckItem.setCheckItemId(checkItem.getLong("id"));
            // 执行检查前，先获取“检查项分录”的排除项的数据
            DynamicObjectCollection excludeConfig = entry.getDynamicObjectCollection(ConfigCheckConstants.EXCLUDE_CONFIGS);
            List<Long> excludeConfigIds = excludeConfig.stream()
                .map(o -> o.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
            configCheckItem.setExcludeConfigItemIds(excludeConfigIds);
            checkItemList.add(configCheckItem);
        }
        checkProcessor.setCheckItems(checkItemList);
        return checkProcessor;
    }

    /**
     * 执行配置项检查
     */
    public void check(DynamicObject configItem, String taskNo, long checkBillId) {
        for (AbstractConfigCheckItem checkItem : this.getCheckItems()) {
            // 中断检测
            if (isSuspend(checkBillId)) {
                // Skips the remaining check items for this config item, so no log rows are written
                // for them and seq does not advance.
                break;
            }
            checkItem.execute(configItem, taskNo, checkBillId, seq);
            seq++;
        }
    }

    /**
     * 是否设置了中断标识
     * @return boolean true-是，false-否
     */
    private boolean isSuspend(long checkBillId) {
        String suspendKey = "ITEMCHECK_SUSPEND_" + checkBillId;
        // Any non-null value under the key counts as suspended; ConfigCheckTask reads the same key
        // between config items.
        return AppCache.get("ricc").get(suspendKey, String.class) != null;
    }
}
