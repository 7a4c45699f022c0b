// Stand-in for the Kingdee platform's DynamicObject: a map-backed data entity typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Orm;

public class DynamicObject extends DataEntityBase {

    private static final List<String> EMPTY_STRING_TYPES = Arrays.asList("text", "largetext", "combo");

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(key(p.getName()), convert((DynamicProperty) p, null));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** the state of the object: whether it was read from the database */
    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    /** the primary key; a string for an entity whose platform key is a string (metadata "pk": "string") */
    public Object getPkValue() {
        Object pk = type.getPrimaryKey() == null ? values.get("id") : get("id");
        return type.getParent() == null ? kd.bos.stub.Meta.pkOut(type.getName(), pk) : pk;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty ref = refOfIdName(name);
        if (ref != null) {
            Object v = values.get(key(ref.getName()));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
        }
        throw new IllegalArgumentException("实体" + type.getName() + "不存在属性" + name);
    }

    public Object get(IDataEntityProperty p) {
        String k = key(p.getName());
        Object v = values.get(k);
        if (p instanceof BasedataProp && v instanceof Long) {
            String entity = p instanceof kd.bos.entity.property.ItemClassProp
                    ? getString(((kd.bos.entity.property.ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
            DynamicObject ref = entity == null || entity.isEmpty() ? null : Orm.loadRef(entity, (Long) v);
            if (ref != null) {
                values.put(k, ref);
            }
            // 引用的数据已删除时为空，其id仍可由 xxx_id 读取
            v = ref;
        }
        if (v == null && p instanceof DynamicProperty && EMPTY_STRING_TYPES.contains(((DynamicProperty) p).getFieldType())) {
            // 文本、下拉字段的空值为空串
            return "";
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            IDataEntityProperty ref = refOfIdName(name);
            if (ref == null) {
                throw new IllegalArgumentException("实体" + type.getName() + "不存在属性" + name);
            }
            p = ref;
            Object held = values.get(key(p.getName()));
            if (held instanceof DynamicObject && String.valueOf(((DynamicObject) held).getPkValue()).equals(String.valueOf(value))) {
                // 所引用对象自己的id：保留该对象
                return;
            }
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        values.put(key(p.getName()), convert((DynamicProperty) p, value));
    }

    private IDataEntityProperty refOfIdName(String name) {
        if (name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            return ref instanceof BasedataProp ? ref : null;
        }
        return null;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    private Object convert(DynamicProperty p, Object v) {
        String t = p.getFieldType();
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            Object[] items = v instanceof Object[] ? (Object[]) v : v instanceof Collection ? ((Collection<?>) v).toArray() : new Object[0];
            if (v instanceof String && p instanceof kd.bos.entity.property.MulBasedataProp && !((String) v).trim().isEmpty()) {
                // 多选基础资料可按逗号分隔的id设置（如客户端的多选值）
                items = ((String) v).trim().split("\\s*,\\s*");
            }
            for (Object row : items) {
                if (row instanceof DynamicObject) {
                    rows.add((DynamicObject) row);
                } else if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                    // 多选基础资料可按id设置
                    DynamicObject one = new DynamicObject(((EntryProp) p).getItemType());
                    one.set("fbasedataid", row);
                    rows.add(one);
                }
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            long id = v instanceof Number ? ((Number) v).longValue() : parseLong(v.toString());
            return id == 0L ? null : id;
        }
        switch (t) {
            case "checkbox":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "integer":
                return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : (int) parseLong(v.toString());
            case "long":
            case "pk":
                return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : parseLong(v.toString());
            case "decimal":
                return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim().isEmpty() ? "0" : v.toString().trim());
            case "date":
            case "datetime":
                return toDate(v);
            case "any":
                return v;
            case "multilang":
                // 多语言值（语言-文本）：替身只保留一种语言，取中文，没有时取第一个
                if (v instanceof Map) {
                    Map<?, ?> langs = (Map<?, ?>) v;
                    Object text = langs.containsKey("zh_CN") ? langs.get("zh_CN") : langs.isEmpty() ? null : langs.values().iterator().next();
                    return text == null ? null : text.toString();
                }
                return v == null ? null : v.toString();
            default:
                return v == null ? null : v.toString();
        }
    }

    private static long parseLong(String s) {
        s = s.trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return v == null ? null : new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确：" + s, e);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return (DynamicObjectCollection) get(p);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
