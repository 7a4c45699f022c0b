/*
 * Marks a serial task as running by storing its key in a distributed cache, so callers can set,
 * test for and clear the marker; all three calls build the same account-scoped cache key.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 序列任务锁定 使用分布式缓存记录任务标识
 */
public class TaskSerailHelper {

    private TaskSerailHelper() {

    }

    public static void putTaskKey(String taskKey) {
        if (null == taskKey) {
            throw new NullPointerException();
        }
        // Stores the raw key as the value with DEFAULT_TIMEOUT (1800) as its timeout, so a marker
        // that is never deleted still expires.
        CACHE.put(wrapTaskKey(taskKey), taskKey, DEFAULT_TIMEOUT);
    }

    public static boolean taskExist(String taskKey) {
        if (null == taskKey) {
            throw new NullPointerException();
        }
        return CACHE.contains(wrapTaskKey(taskKey));
    }

    public static void taskKeyDelete(String taskKey) {
        if (null == taskKey) {
            throw new NullPointerException();
        }
        CACHE.remove(wrapTaskKey(taskKey));
    }

    private static String wrapTaskKey(String taskKey) {
        // Wraps the key with the current account id and a fixed suffix, so account A1 and key k
        // give A1kricconcekey.
        return RequestContext.get().getAccountId() + taskKey + "ricconcekey";
    }

    private static final DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    private final static int DEFAULT_TIMEOUT = 1800;
}
