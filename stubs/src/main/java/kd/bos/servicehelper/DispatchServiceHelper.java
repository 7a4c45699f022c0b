// Stand-in for the Kingdee platform's microservice dispatch: a service is found in the registry mservice/<cloud>.<app>.json and its method called by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Meta;
import kd.bos.stub.Plugins;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String registry = Meta.readResource("mservice/" + cloudId + "." + appId + ".json");
        String className = registry == null ? null : JSONObject.parseObject(registry).getString(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("微服务不存在：" + cloudId + "." + appId + "." + serviceName);
        }
        Object service = Plugins.create(className);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return call(service, method, args);
            }
        }
        throw new IllegalArgumentException("微服务方法不存在：" + serviceName + "." + methodName + "/" + args.length);
    }

    /** a service of a platform app (its cloud unnamed): the registry mservice/<cloud>.<app>.json of any cloud */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        for (String name : Meta.listResources("mservice")) {
            if (name.endsWith("." + appId + ".json")) {
                return invokeBizService(name.substring(0, name.length() - appId.length() - 6), appId, serviceName, methodName, args);
            }
        }
        throw new IllegalArgumentException("微服务不存在：" + appId + "." + serviceName);
    }

    /** arguments the declared types can't take as they are go through JSON, as they do between services */
    private static Object call(Object service, Method method, Object[] args) {
        Type[] types = method.getGenericParameterTypes();
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            boolean fits = args[i] == null || method.getParameterTypes()[i].isInstance(args[i]) && !(args[i] instanceof Collection);
            converted[i] = fits ? args[i] : JSON.parseObject(JSON.toJSONString(args[i]), types[i]);
        }
        try {
            return method.invoke(service, converted);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
    }
}
