package kd.sys.ricc.common.util.setter;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * 给动态对象字段赋值前的值转换：把JSON中读出的值（数字、文本等）转为字段需要的类型
 */
public class FieldValueConverter {

    /**
     * Static helpers only; no instances.
     */
    private FieldValueConverter() {
    }

    /**
     * 转为日期
     *
     * @param value 日期、毫秒数或日期文本（如yyyy-MM-dd HH:mm:ss）
     * @return java.util.Date 日期，值为空时返回null
     */
    public static Date toDate(Object value) {
        return TypeUtils.castToDate(value);
    }

    /**
     * 转为数值
     *
     * @param value 数字或数字文本
     * @return java.math.BigDecimal 数值，值为空时返回null
     */
    public static BigDecimal toDecimal(Object value) {
        return TypeUtils.castToBigDecimal(value);
    }

    /**
     * 转为布尔值
     *
     * @param value 布尔值、1/0、true/false等
     * @return java.lang.Boolean 布尔值，值为空或不是布尔值（如计数）时返回false
     */
    public static Boolean toBoolean(Object value) {
        try {
            // A value fastjson cannot cast raises JSONException, which becomes false. A null cast
            // result also becomes false, so this method never returns null.
            return Boolean.TRUE.equals(TypeUtils.castToBoolean(value));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 转为文本
     *
     * @param value 任意值（多语言文本取当前语言的文本）
     * @return java.lang.String 文本，值为空时返回null
     */
    public static String toText(Object value) {
        return TypeUtils.castToString(value);
    }
}
