/*
 * Turns the gap between two millisecond timestamps into a localized duration text, using the
 * largest nonzero unit among hours, minutes and seconds, or milliseconds when under one second.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 耗时计算工具类
 */
public class TimeCostUtil {

    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    private static final long SECOND = 1000L;

    /**
     * MINUTE and HOUR count seconds, not milliseconds; they divide the seconds total that SECOND
     * produces.
     */
    private static final long MINUTE = 60L;

    private static final long HOUR = 3600L;

    private TimeCostUtil() {
    }

    /**
     * 计算耗时，转为便于阅读的文本，如“1小时2分3秒”、“2分3秒”、“3秒”、“120毫秒”
     *
     * @param startTime 开始时间（毫秒）
     * @param endTime 结束时间（毫秒）
     * @return java.lang.String 耗时
     */
    public static String getUsedTime(long startTime, long endTime) {
        // An end before the start is clamped to zero, so such a call yields 0 milliseconds.
        long usedMillis = Math.max(endTime - startTime, 0L);
        if (usedMillis < SECOND) {
            return String.format(ResManager.loadKDString("%s毫秒", "TimeCostUtil_0", SYS_RICC_PLATFORM), usedMillis);
        }
        long usedSeconds = usedMillis / SECOND;
        long hours = usedSeconds / HOUR;
        // Example: 3,723,000 ms gives 3723 s, so hours = 1, minutes = 123 / 60 = 2 and seconds =
        // 3, which is 1小时2分3秒.
        long minutes = usedSeconds % HOUR / MINUTE;
        long seconds = usedSeconds % MINUTE;
        if (hours > 0) {
            return String.format(ResManager.loadKDString("%1$s小时%2$s分%3$s秒", "TimeCostUtil_1", SYS_RICC_PLATFORM),
                    hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(ResManager.loadKDString("%1$s分%2$s秒", "TimeCostUtil_2", SYS_RICC_PLATFORM),
                    minutes, seconds);
        }
        return String.format(ResManager.loadKDString("%s秒", "TimeCostUtil_3", SYS_RICC_PLATFORM), seconds);
    }
}
