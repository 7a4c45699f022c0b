// Stand-in for the ISC app's connectors: a link is this database ("self") or another Cosmic environment ("ierp") reached over HTTP with a sign-in.
package kd.isc.iscb.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class IscLinks {

    private IscLinks() {
    }

    /** the link of a number, or null */
    public static DynamicObject link(String number) {
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", number).toArray());
    }

    /** the rows of an entity at the link */
    public static List<Map<String, Object>> read(DynamicObject link, String entity) throws IOException {
        if (isSelf(link)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "*", null)) {
                rows.add(toMap(obj));
            }
            return rows;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(call(link, "/isc/read", body("entity", entity)))) {
            rows.add(((JSONObject) row).getInnerMap());
        }
        return rows;
    }

    /** saves the rows of an entity at the link under their ids; the count saved */
    public static int write(DynamicObject link, String entity, List<Map<String, Object>> rows) throws IOException {
        if (isSelf(link)) {
            return save(entity, rows, true);
        }
        Map<String, Object> request = body("entity", entity);
        request.put("rows", rows);
        return JSON.parseObject(call(link, "/isc/write", request)).getIntValue("count");
    }

    /** signs in at the link's environment: its app token, then the user's access token */
    public static String signIn(DynamicObject link) throws IOException {
        Map<String, Object> app = body("appId", link.getString("account"));
        app.put("appSecret", link.getString("appsecret_new"));
        app.put("tenantid", link.getString("tenant"));
        app.put("accountId", link.getString("account"));
        String appToken = token(post(baseUrl(link) + "/api/getAppToken.do", app), "app_token");
        Map<String, Object> login = body("user", link.getString("user"));
        login.put("apptoken", appToken);
        login.put("tenantid", link.getString("tenant"));
        login.put("accountId", link.getString("account"));
        login.put("usertype", "UserName");
        return token(post(baseUrl(link) + "/api/login.do", login), "access_token");
    }

    /** a request to the ISC app of the link's environment, signed in */
    public static String call(DynamicObject link, String path, Object request) throws IOException {
        return post(baseUrl(link) + path + "?access_token=" + signIn(link), request);
    }

    public static boolean isSelf(DynamicObject link) {
        return "self".equals(link.getString("database_type"));
    }

    /** the ISC app's side of another environment's calls: read and write rows, deploy a connection */
    public static Object serve(String path, JSONObject request) {
        String entity = request.getString("entity");
        switch (path) {
            case "/isc/read":
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "*", null)) {
                    rows.add(toMap(obj));
                }
                return rows;
            case "/isc/write":
                List<Map<String, Object>> written = new ArrayList<>();
                for (Object row : request.getJSONArray("rows")) {
                    written.add(((JSONObject) row).getInnerMap());
                }
                return body("count", save(entity, written, true));
            case "/isc/deploy":
                return deploy(request);
            default:
                return null;
        }
    }

    /** registers the calling environment as a link of this one */
    private static Map<String, Object> deploy(JSONObject request) {
        String number = request.getString("number");
        DynamicObject link = link(number);
        if (link == null) {
            link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            link.set("number", number);
        }
        try {
            URL url = new URL(request.getString("ierpUrl"));
            link.set("name", "部署自" + url);
            link.set("database_type", "ierp");
            link.set("http_protocal", url.getProtocol());
            link.set("server_ip", url.getHost());
            link.set("server_port", String.valueOf(url.getPort() < 0 ? url.getDefaultPort() : url.getPort()));
            link.set("web_app", url.getPath().replaceAll("^/+|/+$", ""));
        } catch (IOException e) {
            return result(false, "部署失败：地址格式不正确" + request.getString("ierpUrl"));
        }
        link.set("appsecret_new", request.getString("password"));
        link.set("status", "C");
        link.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{link});
        return result(true, "部署成功");
    }

    static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = body("success", success);
        result.put("message", message);
        return result;
    }

    /** saves rows under their ids: an existing row is overwritten, or kept when overwrite is false */
    static int save(String entity, List<Map<String, Object>> rows, boolean overwrite) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object id = row.get("id");
            DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
            if (obj != null && !overwrite) {
                continue;
            }
            obj = obj == null ? BusinessDataServiceHelper.newDynamicObject(entity) : obj;
            fill(obj, row);
            objs.add(obj);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        return objs.size();
    }

    /** the values of a row: references as ids, dates as milliseconds, entries as lists of rows */
    static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toMap(row));
                }
                map.put(p.getName(), rows);
            } else {
                Object v = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p);
                map.put(p.getName(), v instanceof Date ? ((Date) v).getTime() : v);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(value.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.clear();
                for (Object row : value.getValue() == null ? new ArrayList<>() : (List<Object>) value.getValue()) {
                    DynamicObject newRow = new DynamicObject(((EntryProp) p).getItemType());
                    fill(newRow, (Map<String, Object>) row);
                    rows.add(newRow);
                }
            } else if (p != null) {
                obj.set(p, value.getValue());
            }
        }
    }

    private static String baseUrl(DynamicObject link) {
        String protocol = link.getString("http_protocal").isEmpty() ? "http" : link.getString("http_protocal");
        String webApp = link.getString("web_app").replaceAll("^/+|/+$", "");
        return protocol + "://" + link.getString("server_ip") + ":" + link.getString("server_port") + (webApp.isEmpty() ? "" : "/" + webApp);
    }

    private static String token(String response, String key) {
        JSONObject result = JSON.parseObject(response);
        if (result == null || !result.getBooleanValue("status")) {
            throw new IllegalStateException(result == null ? "登录失败" : result.getString("message"));
        }
        return result.getJSONObject("data").getString(key);
    }

    static Map<String, Object> body(String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    private static String post(String url, Object request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (code != 200) {
                throw new IOException("HTTP " + code + " " + url + "：" + text);
            }
            return text;
        }
    }
}
