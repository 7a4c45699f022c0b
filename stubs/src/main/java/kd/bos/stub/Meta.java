// Stand-in machinery: reads metadata/<number>.json from the classpath and builds entity types, forms and operations.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;

public final class Meta {

    /** 一个表单的元数据 */
    public static final class Form {
        public String number;
        public String name;
        public String type;
        public String appId;
        public MainEntityType entityType;
        /** field defaults of a new object: {"type": ..., "default": ...} */
        public Map<String, Object> defaults = new LinkedHashMap<>();
        public boolean hasTable;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        /** the list form the entity's list opens in */
        public String listForm;
        /** the group field of an entity whose list is a tree list */
        public String treeField;
        /** "pk": "string": the platform's key of the entity is a string; the stand-in keeps a number but hands keys out as strings */
        public boolean stringPk;
        /** the fields of the list's common filter panel (dotted paths) */
        public List<String> commonFilters = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        /** the operations buttons are bound to: "Button:ok" in the metadata's controls */
        public Map<String, String> controlOps = new LinkedHashMap<>();
        public Map<String, Op> operations = new LinkedHashMap<>();
    }

    /** 一个操作的元数据 */
    public static final class Op {
        public String key;
        public String type;
        public List<String> plugins = new ArrayList<>();
    }

    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static Form find(String number) {
        if (number == null) {
            return null;
        }
        Form form = FORMS.get(number);
        if (form == null) {
            String json = readResource("metadata/" + number + ".json");
            if (json == null) {
                return null;
            }
            form = parse(JSON.parseObject(json, Feature.OrderedField));
            FORMS.put(number, form);
        }
        return form;
    }

    public static Form form(String number) {
        Form form = find(number);
        if (form == null) {
            throw new IllegalArgumentException("元数据不存在：" + number);
        }
        return form;
    }

    public static MainEntityType entityType(String number) {
        return form(number).entityType;
    }

    /** the primary key of a row as the platform hands it out (a string for an entity whose key is a string) */
    public static Object pkOut(String number, Object pk) {
        Form form = find(number);
        boolean unsaved = pk instanceof Number && ((Number) pk).longValue() == 0L;
        return pk != null && !unsaved && form != null && form.stringPk ? String.valueOf(pk) : pk;
    }

    /** all metadata numbers on the classpath */
    public static List<String> allNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String file : listResources("metadata")) {
            if (file.endsWith(".json")) {
                numbers.add(file.substring(0, file.length() - 5));
            }
        }
        return numbers;
    }

    private static Form parse(JSONObject o) {
        Form f = new Form();
        f.number = o.getString("number");
        f.name = o.getString("name");
        f.type = o.getString("type") == null ? "form" : o.getString("type");
        f.appId = o.getString("app") == null ? (f.number.startsWith("ricc_") ? "ricc" : "bos") : o.getString("app");
        String table = o.getString("table");
        f.hasTable = table != null || "bill".equals(f.type) || "base".equals(f.type) || "param".equals(f.type);
        String alias = table == null ? "t_" + f.number : table;
        f.entityType = "bill".equals(f.type) ? new BillEntityType(f.number, alias)
                : "base".equals(f.type) ? new BasedataEntityType(f.number, alias) : new MainEntityType(f.number, alias);
        f.entityType.setDisplayName(new LocaleString(f.name));
        // 以其他实体的分录表为表的实体（如子分录的列表）可指定主键列
        f.entityType.addProperty(new kd.bos.entity.property.LongProp("id", o.getString("pkColumn") == null ? "FID" : o.getString("pkColumn"), "pk"));
        addFields(f.entityType, o.getJSONObject("fields"));
        JSONObject fields = o.getJSONObject("fields");
        for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            if (fields.get(key) instanceof JSONObject && fields.getJSONObject(key).containsKey("default")) {
                f.defaults.put(key, fields.getJSONObject(key).get("default"));
            }
        }
        addEntries(f.entityType, o.getJSONObject("entries"), "FENTRYID");
        f.plugins = strings(o.getJSONArray("plugins"));
        f.listPlugins = strings(o.getJSONArray("listPlugins"));
        f.listForm = o.getString("listForm") == null ? "bos_list" : o.getString("listForm");
        f.treeField = o.getString("treeField");
        f.stringPk = "string".equals(o.getString("pk"));
        f.commonFilters = strings(o.getJSONArray("commonFilters"));
        JSONObject controls = o.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                String[] typeAndOp = controls.getString(key).split(":", 2);
                f.controls.put(key.toLowerCase(), typeAndOp[0]);
                if (typeAndOp.length > 1) {
                    f.controlOps.put(key.toLowerCase(), typeAndOp[1]);
                }
            }
        }
        JSONObject ops = o.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object def = ops.get(key);
                Op op = new Op();
                op.key = key;
                if (def instanceof JSONObject) {
                    op.type = ((JSONObject) def).getString("type");
                    op.plugins = strings(((JSONObject) def).getJSONArray("plugins"));
                } else {
                    op.type = String.valueOf(def);
                }
                f.operations.put(key.toLowerCase(), op);
            }
        }
        return f;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (Object s : a) {
                list.add(s.toString());
            }
        }
        return list;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            if ("id".equals(key)) {
                continue;
            }
            String ft = def instanceof JSONObject ? ((JSONObject) def).getString("type") : def.toString();
            String column = def instanceof JSONObject ? ((JSONObject) def).getString("column") : null;
            String table = def instanceof JSONObject ? ((JSONObject) def).getString("table") : null;
            String ref = null;
            int colon = ft.indexOf(':');
            if (colon > 0) {
                ref = ft.substring(colon + 1);
                ft = ft.substring(0, colon);
            }
            if ("assistant".equals(ft)) {
                ref = "bos_assistantdata_detail";
            }
            if ("user".equals(ft) || "org".equals(ft)) {
                ref = "user".equals(ft) ? "bos_user" : "bos_org";
            }
            if ("attachment".equals(ft)) {
                ref = "bd_attachment";
            }
            String col = column == null ? "F" + key.toUpperCase() + (ref != null ? "ID" : "") : column;
            if ("itemclass".equals(ft)) {
                // 多类别基础资料：所引用的实体由同一行的类型字段（itemclass:<类型字段>）给出
                type.addProperty(new kd.bos.entity.property.ItemClassProp(key, col, "basedata", null, ref));
            } else if ("mulbasedata".equals(ft) || "attachment".equals(ft)) {
                DynamicObjectType item = new DynamicObjectType(key, table == null ? type.getAlias() + "_" + key : table);
                item.setParent(type);
                item.addProperty(new DynamicProperty("id", "FPKID", "pk"));
                item.addProperty(new BasedataProp("fbasedataid", "FBASEDATAID", "basedata", ref));
                type.addProperty("attachment".equals(ft) ? new AttachmentProp(key, ft, ref, item) : new MulBasedataProp(key, ft, ref, item));
            } else if (ref != null) {
                type.addProperty(refProp(key, col, ft, ref));
            } else {
                // 多类别基础资料的类型字段（另一字段写作 itemclass:<本字段>）
                DynamicProperty prop = fields.containsValue("itemclass:" + key) ? new kd.bos.entity.property.ItemClassTypeProp(key, col, ft)
                        : valueProp(key, col, ft);
                prop.setMustInputCondition(def instanceof JSONObject ? ((JSONObject) def).getString("mustInputCondition") : null);
                type.addProperty(prop);
            }
        }
    }

    /** 创建人、修改人按平台约定以字段标识 creator、modifier 区分 */
    private static DynamicProperty refProp(String key, String col, String ft, String ref) {
        if ("user".equals(ft) && "creator".equals(key)) {
            return new CreaterProp(key, col, ft, ref);
        }
        if ("user".equals(ft) && "modifier".equals(key)) {
            return new ModifierProp(key, col, ft, ref);
        }
        if ("assistant".equals(ft)) {
            return new AssistantProp(key, col, ft, ref);
        }
        return new BasedataProp(key, col, ft, ref);
    }

    /** 创建时间、修改时间按平台约定以字段标识 createtime、modifytime 区分 */
    private static DynamicProperty valueProp(String key, String col, String ft) {
        switch (ft) {
            case "checkbox":
                return new BooleanProp(key, col, ft);
            case "decimal":
                return new DecimalProp(key, col, ft);
            case "multilang":
                return new MuliLangTextProp(key, col, ft);
            case "combo":
                return new kd.bos.entity.property.ComboProp(key, col, ft);
            case "date":
            case "datetime":
                return "createtime".equals(key) ? new CreateDateProp(key, col, ft)
                        : "modifytime".equals(key) ? new ModifyDateProp(key, col, ft) : new DateTimeProp(key, col, ft);
            default:
                return new DynamicProperty(key, col, ft);
        }
    }

    /** the type of a referenced entity; a bare id/number/name type when it has no metadata */
    public static DynamicObjectType refType(String entity) {
        Form form = find(entity);
        if (form != null) {
            return form.entityType;
        }
        DynamicObjectType type = new DynamicObjectType(entity, null);
        type.addProperty(new DynamicProperty("id", "FID", "pk"));
        type.addProperty(new DynamicProperty("number", "FNUMBER", "text"));
        type.addProperty(new DynamicProperty("name", "FNAME", "text"));
        return type;
    }

    private static void addEntries(DynamicObjectType type, JSONObject entries, String pkColumn) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            String table = e.getString("table") == null ? type.getAlias() + "_" + key : e.getString("table");
            DynamicObjectType item = new DynamicObjectType(key, table);
            item.setParent(type);
            // 动态表单的分录可声明文本字段id，行的主键即为该文本
            boolean textId = e.getJSONObject("fields") != null && "text".equals(e.getJSONObject("fields").get("id"));
            item.addProperty(new DynamicProperty("id", pkColumn, textId ? "text" : "pk"));
            item.addProperty(new DynamicProperty("seq", "FSEQ", "integer"));
            addFields(item, e.getJSONObject("fields"));
            addEntries(item, e.getJSONObject("entries"), "FDETAILID");
            type.addProperty("FDETAILID".equals(pkColumn) ? new SubEntryProp(key, "subentry", item) : new EntryProp(key, "entry", item));
        }
    }

    public static String readResource(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** file names directly under a classpath folder, from every classpath root, sorted */
    public static List<String> listResources(String dir) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        Collections.addAll(names, files);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection jar = (JarURLConnection) url.openConnection();
                    for (Enumeration<JarEntry> es = jar.getJarFile().entries(); es.hasMoreElements();) {
                        String n = es.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.length() > dir.length() + 1 && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(dir.length() + 1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }
}
