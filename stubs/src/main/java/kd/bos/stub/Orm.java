// Stand-in machinery: the ORM over the H2 tables, used by the service helpers; filters are evaluated over loaded objects.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    /** a referenced object by id; a bare object when its entity has no table */
    public static DynamicObject loadRef(String entity, long id) {
        Meta.Form form = Meta.find(entity);
        if (form == null || !form.hasTable) {
            DynamicObjectType type = Meta.refType(entity);
            DynamicObject bare = new DynamicObject(type);
            bare.set("id", id);
            return bare;
        }
        List<DynamicObject> list = load(form.entityType, Collections.singletonList((Object) id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** a new object with the platform's defaults: status A, enabled */
    public static DynamicObject newObject(DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (String status : new String[]{"billstatus", "status"}) {
            if (type.getProperty(status) != null) {
                obj.set(status, "A");
            }
        }
        if (type.getProperty("enable") != null) {
            obj.set("enable", "1");
        }
        Meta.Form form = Meta.find(type.getName());
        if (form != null && form.entityType == type) {
            for (Map.Entry<String, Object> field : form.defaults.entrySet()) {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    /** the fields a copy does not take over: a copy is a new bill of the current user */
    private static final List<String> NOT_COPIED = java.util.Arrays.asList("id", "status", "billstatus", "creator", "createtime",
            "modifier", "modifytime", "auditor", "auditdate");

    /** a new object with the values of another (entry rows too), as the platform's copy makes it */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = newObject(source.getDataEntityType());
        copyValues(source, copy);
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (NOT_COPIED.contains(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    DynamicObject newRow = new DynamicObject(row.getDataEntityType());
                    copyValues(row, newRow);
                    rows.add(newRow);
                }
            } else {
                target.set(p, source.get(p));
            }
        }
    }

    /** rows of a type by primary key, or all rows when pks is null */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<Object> pks) {
        String pk = type.getPrimaryKey().getAlias();
        List<Map<String, Object>> rows;
        if (pks == null) {
            rows = Db.query("SELECT * FROM " + type.getAlias() + " ORDER BY " + pk);
        } else if (pks.isEmpty()) {
            return new ArrayList<>();
        } else {
            rows = Db.query("SELECT * FROM " + type.getAlias() + " WHERE " + pk + " IN (" + marks(pks.size()) + ")", longs(pks));
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            list.add(fill(type, row));
        }
        loadChildren(type, list);
        return list;
    }

    private static DynamicObject fill(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                obj.set(p, row.get(p.getAlias().toUpperCase()));
            }
        }
        return obj;
    }

    private static void loadChildren(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject parent : parents) {
            byId.put(parent.getPkValue(), parent);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) p).getItemType();
            String parentColumn = Db.parentColumn(item);
            String order = item.getProperty("seq") == null ? item.getPrimaryKey().getAlias() : "FSEQ";
            List<Map<String, Object>> rows = Db.query("SELECT * FROM " + item.getAlias() + " WHERE " + parentColumn + " IN ("
                    + marks(byId.size()) + ") ORDER BY " + order, longs(byId.keySet()));
            List<DynamicObject> children = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                DynamicObject child = fill(item, row);
                byId.get(((Number) row.get(parentColumn.toUpperCase())).longValue()).getDynamicObjectCollection(p.getName()).add(child);
                children.add(child);
            }
            loadChildren(item, children);
        }
    }

    /** the rows of an entity that match the filters, sorted by orderBy, at most top rows (top <= 0: all) */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : load(Meta.entityType(entity), null)) {
            if (Filters.matchAll(filters, obj)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> Filters.compare(Filters.value(a, field), Filters.value(b, field));
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }

    /** saves whole objects: header row, entry rows and multi-select rows are written anew */
    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObjectType type = obj.getDataEntityType();
            if (Long.parseLong(String.valueOf(obj.getPkValue())) == 0L) {
                obj.set("id", Db.genId());
            }
            Object pk = obj.getPkValue();
            deleteChildren(type, Collections.singletonList(pk));
            Db.update("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", pk);
            insert(obj, null);
        }
    }

    private static void insert(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(type.getPrimaryKey().getAlias());
        values.add(obj.getPkValue());
        if (parentId != null) {
            columns.add(Db.parentColumn(type));
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            Object v = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p);
            columns.add(p.getAlias());
            values.add(v);
        }
        Db.update("INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES (" + marks(columns.size()) + ")",
                values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    if (((Number) row.getPkValue()).longValue() == 0L) {
                        row.set("id", Db.genId());
                    }
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    insert(row, obj.getPkValue());
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, Collection<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) p).getItemType();
            String where = " FROM " + item.getAlias() + " WHERE " + Db.parentColumn(item) + " IN (" + marks(parentIds.size()) + ")";
            List<Object> childIds = new ArrayList<>();
            for (Map<String, Object> row : Db.query("SELECT " + item.getPrimaryKey().getAlias() + where, longs(parentIds))) {
                childIds.add(row.values().iterator().next());
            }
            deleteChildren(item, childIds);
            Db.update("DELETE" + where, longs(parentIds));
        }
    }

    public static synchronized int delete(DynamicObjectType type, Collection<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        deleteChildren(type, pks);
        return Db.update("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + marks(pks.size()) + ")",
                longs(pks));
    }

    /**
     * flat rows keyed by the selected names; an entry field in the selection or the filters gives a row per entry row
     */
    public static DynamicObjectCollection queryRows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = Meta.entityType(entity);
        Map<String, String> select = new LinkedHashMap<>();
        for (String f : selectFields.split(",")) {
            // 别名写作“字段 as 别名”或“字段 别名”
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            if (!parts[0].isEmpty()) {
                select.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        String entry = null;
        for (String path : select.values()) {
            entry = entry == null ? entryOf(entityType, path) : entry;
        }
        for (int i = 0; entry == null && filters != null && i < filters.length; i++) {
            for (String path : Filters.paths(filters[i])) {
                entry = entry == null ? entryOf(entityType, path) : entry;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String name : select.keySet()) {
            rowType.addProperty(new DynamicProperty(name, name, "any"));
        }
        List<Filters.Scope> scopes = new ArrayList<>();
        for (DynamicObject obj : load(entityType, null)) {
            if (entry == null) {
                scopes.add(new Filters.Scope(obj, null, null));
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    scopes.add(new Filters.Scope(obj, entry, row));
                }
                if (obj.getDynamicObjectCollection(entry).isEmpty()) {
                    // 分录为空的数据也有一行，分录字段为空（左连接）
                    scopes.add(new Filters.Scope(obj, entry, null));
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Filters.Scope scope : scopes) {
            if (!Filters.matchAll(filters, scope)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> s : select.entrySet()) {
                Object v = Filters.first(scope, s.getValue());
                // 主键按实体的主键类型给出（表单元数据为字符串）
                v = "id".equalsIgnoreCase(s.getValue()) ? Meta.pkOut(entity, v) : v;
                row.set(s.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    private static String entryOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
            return path.substring(0, dot);
        }
        return null;
    }

    static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static Object[] longs(Collection<?> values) {
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
        }
        return list.toArray();
    }

    static int compareNumbers(Object a, Object b) {
        return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }

    static long time(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue();
    }

    /**
     * an object as the map of its values, as a page receives it in its custom parameters: entry rows as lists of maps, a
     * reference as the map of its id, number and name (the values of the reference's own object are all its values)
     */
    public static Map<String, Object> toMap(DynamicObject obj, boolean all) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!all && !java.util.Arrays.asList("id", "number", "name").contains(p.getName())) {
                continue;
            }
            Object v = obj.get(p);
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, true));
                }
                map.put(p.getName(), rows);
            } else {
                map.put(p.getName(), v instanceof DynamicObject ? toMap((DynamicObject) v, false) : v);
            }
        }
        return map;
    }
}
