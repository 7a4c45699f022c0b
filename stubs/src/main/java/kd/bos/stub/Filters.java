// Stand-in machinery: evaluates QFilter conditions over loaded objects (dotted paths, entry fields, references by id).
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Filters {

    /** what a filter sees: a header object, or one entry row of it */
    public static final class Scope {
        final DynamicObject obj;
        final String entry;
        final DynamicObject row;

        public Scope(DynamicObject obj, String entry, DynamicObject row) {
            this.obj = obj;
            this.entry = entry;
            this.row = row;
        }
    }

    private Filters() {
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        return matchAll(filters, new Scope(obj, null, null));
    }

    public static boolean matchAll(QFilter[] filters, Scope scope) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !match(f, scope)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean match(QFilter f, Scope scope) {
        boolean result = test(f, scope);
        for (Object[] nest : f.getNests()) {
            boolean next = match((QFilter) nest[1], scope);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** property paths a filter names, its nests included */
    public static List<String> paths(QFilter f) {
        List<String> paths = new ArrayList<>();
        paths.add(f.getProperty());
        for (Object[] nest : f.getNests()) {
            paths.addAll(paths((QFilter) nest[1]));
        }
        return paths;
    }

    private static boolean test(QFilter f, Scope scope) {
        String path = f.getProperty().trim();
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> values = path.matches("-?\\d+") ? Collections.singletonList((Object) path) : values(scope, path);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp) || "is not null".equals(cp);
        boolean positive = values.isEmpty() && ("is null".equals(cp) || "is not null".equals(cp));
        for (Object v : values) {
            positive |= testOne(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, cp, f.getValue());
        }
        return negative != positive;
    }

    /** for negative operators this answers the positive question, the caller inverts it */
    private static boolean testOne(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
                return eq(v, expected);
            case "!=":
            case "<>":
                return eq(v, expected);
            case ">":
                return v != null && compare(v, expected) > 0;
            case ">=":
                return v != null && compare(v, expected) >= 0;
            case "<":
                return v != null && compare(v, expected) < 0;
            case "<=":
                return v != null && compare(v, expected) <= 0;
            case "in":
            case "not in":
                for (Object one : items(expected)) {
                    if (eq(v, one)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return v != null && like(v.toString(), "ftlike".equals(cp) ? "%" + expected + "%" : String.valueOf(expected));
            case "is null":
            case "is not null":
                return v == null || v.toString().trim().isEmpty() || v instanceof Long && (Long) v == 0L;
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static List<Object> items(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
        } else {
            list.add(expected);
        }
        return list;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static boolean eq(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null && (b == null || b.toString().isEmpty()) || b == null && a.toString().isEmpty();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Orm.compareNumbers(a, b) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** order of two values; nulls first */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(Orm.time(toTime(a)), Orm.time(toTime(b)));
        }
        if (a instanceof Number || b instanceof Number || a instanceof BigDecimal) {
            return Orm.compareNumbers(a, b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object toTime(Object v) {
        if (v instanceof String) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    /** the first value a path gives (for sorting and query rows) */
    public static Object value(DynamicObject obj, String path) {
        return first(new Scope(obj, null, null), path);
    }

    static Object first(Scope scope, String path) {
        List<Object> values = values(scope, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<Object> values(Scope scope, String path) {
        if (scope.entry != null && path.toLowerCase().startsWith(scope.entry.toLowerCase() + ".")) {
            return values(scope.row, path.substring(scope.entry.length() + 1));
        }
        return values(scope.obj, path);
    }

    /** the values a dotted path gives on an object, fanning out over entry rows */
    private static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj == null) {
            out.add(null);
            return out;
        }
        IDataEntityProperty exact = obj.getDataEntityType().getProperty(path);
        int dot = path.indexOf('.');
        if (exact != null || dot < 0) {
            // 基础资料按id比较，与数据库中的外键一致，不必加载引用的对象
            Object v = exact instanceof BasedataProp ? obj.get(path + "_id") : obj.get(path);
            if (exact instanceof BasedataProp && v == null) {
                // 空引用的外键为0
                v = 0L;
            }
            if (v instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) v);
            } else {
                out.add(v);
            }
            return out;
        }
        String first = path.substring(0, dot);
        if (obj.getDataEntityType().getProperty(first) == null) {
            // 分录的字段可不带分录标识
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(first) != null) {
                    return values(obj, p.getName() + "." + path);
                }
            }
        }
        Object head = obj.get(first);
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(values(row, rest));
            }
        } else if (head instanceof DynamicObject) {
            out.addAll(values((DynamicObject) head, rest));
        } else {
            out.add(null);
        }
        return out;
    }
}
