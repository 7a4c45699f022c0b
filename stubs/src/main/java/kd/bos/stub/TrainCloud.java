// Stand-in for the Kingdee Cloud training service (an outside system): a small replacement serving HTTP on 127.0.0.1 from its own data, which scripts edit with the shell's cloud commands; its sign-in code is a plain stand-in.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The service's data: gateway apps (app id and secret), the secret each product (serial number) was issued, accounts (uid),
 * course lists of a product with their items and members, the admin of each product, learning records, one-time sign-in codes.
 * Commands (after cloud): serve port, stop, app id secret, secret product secret (a new secret revokes the old one),
 * account uid [name], list json, droplist id, record json, show, calls.
 */
public final class TrainCloud {

    /** the setting that points the training config's URLs at the replacement */
    public static final String URL_KEY = "ricc.train.url";
    private static final String API = "/openapi/school/space-checklist";

    private static final Map<String, String> APPS = new LinkedHashMap<>();
    private static final Map<String, String> SECRETS = new LinkedHashMap<>();
    private static final Map<String, String> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> LISTS = new LinkedHashMap<>();
    private static final Map<String, String> ADMINS = new LinkedHashMap<>();
    private static final List<JSONObject> RECORDS = new ArrayList<>();
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    private static final List<String> CALLS = new ArrayList<>();
    private static HttpServer server;

    private TrainCloud() {
    }

    /** a cloud command of the shell */
    public static synchronized void command(List<String> t, String rest) {
        String arg = t.size() > 1 ? rest.substring(t.get(0).length()).trim() : "";
        switch (t.get(0)) {
            case "serve":
                serve(Integer.parseInt(t.get(1)));
                break;
            case "stop":
                stop();
                Host.print("CLOUD stopped");
                break;
            case "app":
                APPS.put(t.get(1), t.get(2));
                Host.print("CLOUD app " + t.get(1));
                break;
            case "secret":
                SECRETS.put(t.get(1), t.get(2));
                Host.print("CLOUD secret of " + t.get(1) + " = " + t.get(2));
                break;
            case "account":
                ACCOUNTS.put(t.get(1), t.size() > 2 ? t.get(2) : t.get(1));
                Host.print("CLOUD account " + t.get(1));
                break;
            case "list":
                JSONObject list = JSON.parseObject(arg, Feature.OrderedField);
                JSONObject old = LISTS.get(list.getString("id"));
                list.put("members", old == null ? new JSONArray() : old.getJSONArray("members"));
                LISTS.put(list.getString("id"), list);
                Host.print("CLOUD list " + list.getString("id") + " " + list.getString("title") + " (" + items(list).size() + " items)");
                break;
            case "droplist":
                LISTS.remove(t.get(1));
                Host.print("CLOUD list " + t.get(1) + " removed");
                break;
            case "record":
                record(JSON.parseObject(arg));
                break;
            case "show":
                show();
                break;
            case "calls":
                for (String call : CALLS) {
                    Host.print("CLOUD CALL " + call);
                }
                CALLS.clear();
                break;
            default:
                Host.print("UNKNOWN CLOUD COMMAND " + t.get(0));
        }
    }

    /** a fresh service with no data on 127.0.0.1:port; the training config's URLs point at it */
    private static void serve(int port) {
        stop();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("端口不可用：" + port, e);
        }
        server.createContext("/", TrainCloud::handle);
        // each call is answered on its own daemon thread, so that stop() does not wait for a call that waits for the lock
        server.setExecutor(call -> {
            Thread thread = new Thread(call);
            thread.setDaemon(true);
            thread.start();
        });
        server.start();
        System.setProperty(URL_KEY, "http://127.0.0.1:" + port);
        Host.print("CLOUD SERVING http://127.0.0.1:" + port);
    }

    /** stops the service and drops its data */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        for (Map<?, ?> map : new Map<?, ?>[]{APPS, SECRETS, ACCOUNTS, LISTS, ADMINS, CODES}) {
            map.clear();
        }
        RECORDS.clear();
        CALLS.clear();
    }

    /** a learning record of an account on an item of a list, added or changed now */
    private static void record(JSONObject r) {
        RECORDS.removeIf(e -> e.getString("list").equals(r.getString("list")) && e.getString("item").equals(r.getString("item"))
                && e.getString("uid").equals(r.getString("uid")));
        r.put("updatedAt", System.currentTimeMillis());
        if (r.getIntValue("status") == 1 && r.get("finishedAt") == null) {
            r.put("finishedAt", System.currentTimeMillis());
        }
        if (r.get("lastVisitAt") == null) {
            r.put("lastVisitAt", System.currentTimeMillis());
        }
        RECORDS.add(r);
        Host.print("CLOUD record " + r.getString("uid") + " " + r.getString("list") + "/" + r.getString("item") + " status " + r.getIntValue("status"));
    }

    private static void show() {
        for (Map.Entry<String, String> product : SECRETS.entrySet()) {
            Host.print("CLOUD product " + product.getKey() + " env " + envOf(product.getKey()) + " admin " + ADMINS.getOrDefault(product.getKey(), ""));
        }
        for (JSONObject list : LISTS.values()) {
            Host.print("CLOUD list " + list.getString("id") + " " + list.getString("title") + " items " + items(list).size() + " members "
                    + list.getJSONArray("members"));
        }
    }

    private static String envOf(String product) {
        return "env-" + product;
    }

    private static List<JSONObject> items(JSONObject list) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = list.getJSONArray("items");
        for (int i = 0; array != null && i < array.size(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        String location = null;
        try (InputStream in = exchange.getRequestBody()) {
            String body = IOUtils.toString(in, StandardCharsets.UTF_8);
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            JSONObject json = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String path = exchange.getRequestURI().getPath();
            Object result;
            synchronized (TrainCloud.class) {
                logCall(exchange.getRequestMethod(), path, params, json);
                if ("/sso/login".equals(path)) {
                    String uid = CODES.remove(String.valueOf(params.get("auth_code")));
                    result = uid == null ? error("401", "登录码无效或已使用。") : null;
                    status = uid == null ? 401 : 302;
                    location = uid == null ? null : params.get("redirect_url");
                } else if ("/people/center".equals(path)) {
                    result = "学习清单维护：" + params.getOrDefault("tab", "");
                } else {
                    String refused = checkSign(exchange, path.startsWith(API) && "GET".equals(exchange.getRequestMethod()) ? params : new TreeMap<>());
                    if (refused != null) {
                        status = 401;
                        result = error("401", refused);
                    } else {
                        result = route(path, params, json);
                    }
                }
            }
            text = result instanceof String ? (String) result : JSON.toJSONString(result);
            if (result == null) {
                status = location == null ? 404 : 302;
                text = "";
            }
        } catch (RuntimeException e) {
            status = 500;
            text = e.toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        if (location != null) {
            exchange.getResponseHeaders().add("Location", location);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void logCall(String method, String path, Map<String, String> params, JSONObject body) {
        Map<String, Object> shown = new TreeMap<>(params);
        shown.putAll(body);
        shown.remove("secret");
        CALLS.add(method + " " + path + " " + JSON.toJSONString(shown));
    }

    private static Object route(String path, Map<String, String> params, JSONObject body) {
        if ("/sso/auth-code".equals(path)) {
            String uid = body.getString("uid");
            if (!ACCOUNTS.containsKey(uid)) {
                return error("404", "金蝶云账号不存在。");
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            CODES.put(code, uid);
            JSONObject data = new JSONObject();
            data.put("authCode", code);
            return ok(data);
        }
        if ((API + "/env-bind").equals(path)) {
            String product = productOf(body.getString("secret"));
            if (product == null) {
                return error("409", "密钥无效或已失效，请在金蝶云·社区重新获取。");
            }
            JSONObject data = new JSONObject();
            data.put("envId", envOf(product));
            return ok(data);
        }
        Map<String, String> args = new TreeMap<>(params);
        for (String key : body.keySet()) {
            args.put(key, body.getString(key));
        }
        String product = productOf(args.get("secret"));
        if (product == null || !envOf(product).equals(args.get("envId"))) {
            return error("409", "产品密钥已变更。");
        }
        if (API.equals(path)) {
            JSONArray data = new JSONArray();
            for (JSONObject list : LISTS.values()) {
                if (product.equals(list.getString("product"))) {
                    JSONObject one = new JSONObject(true);
                    one.put("id", list.getString("id"));
                    one.put("title", list.getString("title"));
                    one.put("recommendation", list.getString("recommendation"));
                    data.add(one);
                }
            }
            return ok(data);
        }
        if ((API + "/transfer").equals(path)) {
            return transfer(product, args.get("uid"));
        }
        JSONObject list = LISTS.get(args.get("id"));
        if (list == null || !product.equals(list.getString("product"))) {
            return error("404", "学习清单不存在。");
        }
        switch (path.substring(API.length())) {
            case "/items":
                JSONObject category = new JSONObject(true);
                category.put("name", list.getString("title"));
                category.put("items", items(list));
                JSONObject data = new JSONObject(true);
                data.put("id", list.getString("id"));
                data.put("title", list.getString("title"));
                data.put("category", new JSONArray(java.util.Collections.singletonList(category)));
                return ok(data);
            case "/learn-records":
                return learnRecords(list.getString("id"), args);
            case "/join":
                List<String> uids = body.getJSONArray("uid").toJavaList(String.class);
                for (String uid : uids) {
                    if (!ACCOUNTS.containsKey(uid)) {
                        return error("404", "金蝶云账号不存在：" + uid);
                    }
                }
                for (String uid : uids) {
                    if (!list.getJSONArray("members").contains(uid)) {
                        list.getJSONArray("members").add(uid);
                    }
                }
                return ok(list.getJSONArray("members"));
            default:
                return null;
        }
    }

    private static Object transfer(String product, String uid) {
        if (!ACCOUNTS.containsKey(uid)) {
            return error("404", "金蝶云账号不存在：" + uid);
        }
        ADMINS.put(product, uid);
        return ok(uid);
    }

    /** the records of the list (of one account when uid is given) changed since from, a page of them */
    private static Object learnRecords(String listId, Map<String, String> args) {
        long from = args.get("from") == null ? 0L : Long.parseLong(args.get("from"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : RECORDS) {
            if (r.getString("list").equals(listId) && (args.get("uid") == null || args.get("uid").equals(r.getString("uid")))
                    && r.getLongValue("updatedAt") >= from) {
                JSONObject one = new JSONObject(true);
                one.put("itemId", r.getString("item"));
                one.put("uid", r.getString("uid"));
                one.put("status", r.getIntValue("status"));
                one.put("finishedAt", r.get("finishedAt"));
                one.put("lastVisitAt", r.get("lastVisitAt"));
                found.add(one);
            }
        }
        int size = args.get("pageSize") == null ? 100 : Integer.parseInt(args.get("pageSize"));
        int index = args.get("pageIndex") == null ? 1 : Integer.parseInt(args.get("pageIndex"));
        int start = Math.min((index - 1) * size, found.size());
        int end = Math.min(start + size, found.size());
        JSONObject result = ok(new JSONArray(new ArrayList<>(found.subList(start, end))));
        result.put("last", end >= found.size());
        return result;
    }

    /** the product whose current secret this is; null for an unknown or revoked secret */
    private static String productOf(String secret) {
        for (Map.Entry<String, String> e : SECRETS.entrySet()) {
            if (e.getValue().equals(secret)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** the gateway's check: a known app id and the signature over the sorted parameters, timestamp and nonce */
    private static String checkSign(HttpExchange exchange, Map<String, String> params) {
        String appId = exchange.getRequestHeaders().getFirst("X-Api-ClientID");
        String appSecret = appId == null ? null : APPS.get(appId);
        if (appSecret == null) {
            return "应用未授权：" + appId;
        }
        String timestamp = exchange.getRequestHeaders().getFirst("X-Api-TimeStamp");
        String nonce = exchange.getRequestHeaders().getFirst("X-Api-Nonce");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        text.append('\n').append(timestamp).append('\n').append(nonce);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(exchange.getRequestHeaders().getFirst("X-Api-Signature")) ? null : "签名错误。";
        } catch (GeneralSecurityException e) {
            return e.getMessage();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    private static JSONObject ok(Object data) {
        JSONObject result = new JSONObject(true);
        result.put("errorCode", "0");
        result.put("message", "success");
        result.put("data", data);
        return result;
    }

    private static JSONObject error(String code, String message) {
        JSONObject result = new JSONObject(true);
        result.put("errorCode", code);
        result.put("message", message);
        return result;
    }
}
