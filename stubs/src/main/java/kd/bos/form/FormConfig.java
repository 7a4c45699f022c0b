// Stand-in for the Kingdee platform's form configuration: the plug-ins a form opens with and its business app.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private final List<Plugin> plugins = new ArrayList<>();
    private final String bizAppNumber;
    String entityTypeId;
    String listFormId;

    public FormConfig(List<String> pluginClassNames, String bizAppNumber) {
        for (String className : pluginClassNames) {
            plugins.add(new Plugin(className));
        }
        this.bizAppNumber = bizAppNumber;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    /** the form's app; the stand-in names apps by number */
    public String getAppId() {
        return bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
