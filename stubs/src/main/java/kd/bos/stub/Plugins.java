// Stand-in machinery: creates plug-in instances from the class names in the metadata.
package kd.bos.stub;

public final class Plugins {

    private Plugins() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("插件无法创建：" + className, e);
        }
    }
}
