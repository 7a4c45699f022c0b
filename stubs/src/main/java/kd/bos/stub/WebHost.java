// Stand-in machinery: the host's HTTP side on 127.0.0.1: its data centre, a sign-in that lets the calls through, the custom web API and the OpenAPI controllers.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class WebHost {

    /** the custom web API of the app */
    private static final String WEB_API = "/kapi/app/ricc/webapi";
    private static final String WEB_API_CLASS = "kd.sys.ricc.api.RiccWebApi";
    /** the OpenAPI controllers, one class name a line */
    private static final String CONTROLLERS = "openapi/controllers.txt";

    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private WebHost() {
    }

    public static boolean isServing() {
        return server != null;
    }

    /** serves HTTP on 127.0.0.1:port until the process ends */
    public static synchronized void serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebHost::handle);
        server.start();
        Host.print("SERVING http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object result;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String body = IOUtils.toString(in, StandardCharsets.UTF_8);
            result = route(path, body.isEmpty() ? new JSONObject() : JSON.parseObject(body), exchange.getRequestURI().getQuery());
        } catch (Exception e) {
            status = 500;
            result = e.toString();
        } finally {
            RequestContext.set(null);
        }
        byte[] bytes = (result instanceof String ? (String) result : JSON.toJSONString(result)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(result == null ? 404 : status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** runs a request in this process as the current user, as the target would serve it (the shell's api command) */
    public static Object call(String path, JSONObject body) throws Exception {
        try {
            // 不以“/”开头的路径为OpenAPI的路径（/kapi/之后的部分）
            return route(path.startsWith("/") ? path : "/kapi/" + path, body, "access_token=" + newToken(RequestContext.get().getCurrUserId()));
        } finally {
            RequestContext.set(null);
        }
    }

    private static Object route(String path, JSONObject body, String query) throws Exception {
        if (path.endsWith("/auth/getAllDatacenters.do")) {
            RequestContext ctx = RequestContext.get();
            Map<String, Object> dataCenter = new HashMap<>();
            dataCenter.put("accountId", ctx.getAccountId());
            dataCenter.put("accountName", System.getProperty("ricc.datacenter", "数据中心" + ctx.getAccountId()));
            dataCenter.put("tenantId", ctx.getTenantId());
            return Collections.singletonList(dataCenter);
        }
        if (path.endsWith("/api/getAppToken.do")) {
            return ok("app_token", newToken(1L));
        }
        // This stub signs in by the user's phone or number alone and never reads a password from
        // the body, unlike the platform's login, which checks the credentials.
        if (path.endsWith("/api/login.do")) {
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id", new QFilter("phone", "=", body.getString("user"))
                    .or("number", "=", body.getString("user")).toArray());
            if (users.isEmpty()) {
                JSONObject fail = new JSONObject();
                fail.put("status", false);
                fail.put("message", "用户不存在：" + body.getString("user"));
                return fail;
            }
            return ok("access_token", newToken(users.get(0).getLong("id")));
        }
        // 接口以登录用户的身份执行
        RequestContext ctx = new RequestContext();
        // A missing or unknown access token runs the call as user 1 in this stub, where the
        // platform's OpenAPI rejects the request.
        ctx.setCurrUserId(TOKENS.getOrDefault(tokenOf(query), 1L));
        RequestContext.set(ctx);
        if (path.contains("/isc/")) {
            // 集成云（替身）：另一环境的集成连接在此读写数据、部署连接
            return kd.isc.iscb.stub.IscLinks.serve(path.substring(path.indexOf("/isc/")), body);
        }
        if (path.equals(WEB_API)) {
            Object api = Plugins.create(WEB_API_CLASS);
            return api.getClass().getMethod("doCustomService", Map.class).invoke(api, body);
        }
        String controllers = Meta.readResource(CONTROLLERS);
        for (String className : controllers == null ? new String[0] : controllers.trim().split("\\s+")) {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null && path.equals("/kapi/" + type.getAnnotation(ApiMapping.class).value() + post.value())) {
                    return method.invoke(Plugins.create(className), body);
                }
            }
        }
        return null;
    }

    private static JSONObject ok(String key, String token) {
        JSONObject data = new JSONObject();
        data.put(key, token);
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("data", data);
        return result;
    }

    private static String newToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, userId);
        return token;
    }

    private static String tokenOf(String query) {
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("access_token=")) {
                return param.substring("access_token=".length());
            }
        }
        return "";
    }
}
