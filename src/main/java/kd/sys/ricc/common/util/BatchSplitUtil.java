/*
 * Splits a list into consecutive batches of a fixed size, each copied into its own ArrayList.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分批工具类
 */
public class BatchSplitUtil {

    private BatchSplitUtil() {
    }

    /**
     * 按批次大小把列表切分为多批
     * 批次大小小于等于0时不切分；列表为空时返回一个空批次，调用方至少能取到第一批
     *
     * @param list 待切分的列表
     * @param batchSize 每批的条数
     * @return java.util.List<java.util.List<T>> 切分后的批次
     */
    public static <T> List<List<T>> splitBatch(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            batches.add(new ArrayList<>(0));
            return batches;
        }
        // Five items with size 2 give [0,1], [2,3] and [4]. A size of 0 or less gives one batch
        // holding everything.
        int size = batchSize <= 0 ? list.size() : batchSize;
        for (int start = 0; start < list.size(); start += size) {
            int end = Math.min(start + size, list.size());
            batches.add(new ArrayList<>(list.subList(start, end)));
        }
        return batches;
    }
}
