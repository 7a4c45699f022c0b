// Stand-in for the Kingdee platform's plug-in registration of a form.
package kd.bos.entity.plugin;

public class Plugin {

    private String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
