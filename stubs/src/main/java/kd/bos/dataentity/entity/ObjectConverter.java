// Stand-in for the Kingdee platform's value converter.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    /** the value as the type (Long, Integer, String, BigDecimal); null stays null when allowed */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean allowNull) {
        if (value == null || value.toString().trim().isEmpty()) {
            if (allowNull) {
                return null;
            }
            throw new IllegalArgumentException("空值不能转换为" + type.getSimpleName());
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            return (T) (value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text));
        }
        if (type == Integer.class) {
            return (T) (value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text));
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(text);
        }
        if (type == String.class) {
            return (T) text;
        }
        return type.cast(value);
    }
}
