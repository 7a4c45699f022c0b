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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {

    /** 一个表单的元数据 */
    public static final class Form {
        public String number;
        public String name;
        public String type;
        public MainEntityType entityType;
        public boolean hasTable;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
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
        String table = o.getString("table");
        f.hasTable = table != null || "bill".equals(f.type) || "base".equals(f.type) || "param".equals(f.type);
        f.entityType = new MainEntityType(f.number, table == null ? "t_" + f.number : table);
        f.entityType.addProperty(new DynamicProperty("id", "FID", "pk"));
        addFields(f.entityType, o.getJSONObject("fields"));
        addEntries(f.entityType, o.getJSONObject("entries"), "FENTRYID");
        f.plugins = strings(o.getJSONArray("plugins"));
        f.listPlugins = strings(o.getJSONArray("listPlugins"));
        JSONObject controls = o.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                f.controls.put(key.toLowerCase(), controls.getString(key));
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
            String ft = def instanceof JSONObject ? ((JSONObject) def).getString("type") : def.toString();
            String column = def instanceof JSONObject ? ((JSONObject) def).getString("column") : null;
            String table = def instanceof JSONObject ? ((JSONObject) def).getString("table") : null;
            String ref = null;
            int colon = ft.indexOf(':');
            if (colon > 0) {
                ref = ft.substring(colon + 1);
                ft = ft.substring(0, colon);
            }
            if ("user".equals(ft) || "org".equals(ft)) {
                ref = "user".equals(ft) ? "bos_user" : "bos_org";
            }
            if ("attachment".equals(ft)) {
                ref = "bd_attachment";
            }
            if ("mulbasedata".equals(ft) || "attachment".equals(ft)) {
                DynamicObjectType item = new DynamicObjectType(key, table == null ? type.getAlias() + "_" + key : table);
                item.setParent(type);
                item.addProperty(new DynamicProperty("id", "FPKID", "pk"));
                item.addProperty(new BasedataProp("fbasedataid", "FBASEDATAID", "basedata", ref));
                type.addProperty(new MulBasedataProp(key, ft, ref, item));
            } else if (ref != null) {
                type.addProperty(new BasedataProp(key, column == null ? "F" + key.toUpperCase() + "ID" : column, ft, ref));
            } else {
                type.addProperty(new DynamicProperty(key, column == null ? "F" + key.toUpperCase() : column, ft));
            }
        }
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
            item.addProperty(new DynamicProperty("id", pkColumn, "pk"));
            item.addProperty(new DynamicProperty("seq", "FSEQ", "integer"));
            addFields(item, e.getJSONObject("fields"));
            addEntries(item, e.getJSONObject("entries"), "FDETAILID");
            type.addProperty(new EntryProp(key, "entry", item));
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
