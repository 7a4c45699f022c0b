// Stand-in for the Kingdee platform's type container: one instance per class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Plugins;

public final class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    /** a new instance of the class */
    public static <T> T createInstance(String className) {
        return Plugins.create(className);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, Plugins::create);
    }
}
