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
    String f7ListFormId;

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

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** the list form of the entity's F7 (pick) list */
    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
