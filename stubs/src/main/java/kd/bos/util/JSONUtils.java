// Stand-in for the Kingdee platform's JSON helpers.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
