// Stand-in for the Kingdee platform's form metadata cache, built from metadata/<number>.json.
package kd.bos.form;

import java.util.Collections;

import kd.bos.stub.Meta;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** a form's configuration; a form without metadata (a platform template) has no plug-ins */
    public static FormConfig getFormConfig(String formId) {
        Meta.Form form = Meta.find(formId);
        FormConfig config = form == null ? new FormConfig(Collections.<String>emptyList(), null) : new FormConfig(form.plugins, form.appId);
        config.entityTypeId = formId;
        return config;
    }

    /** the app of a form (the stand-in names apps by number); null for a form without metadata */
    public static String getFormAppId(String formId) {
        Meta.Form form = Meta.find(formId);
        return form == null ? null : form.appId;
    }

    /** the list form of an entity: the one its metadata names ("listForm"), else the platform's bos_list */
    public static FormConfig getListFormConfig(String entityId) {
        Meta.Form form = Meta.form(entityId);
        FormConfig config = new FormConfig(form.listPlugins, form.appId);
        config.entityTypeId = entityId;
        config.listFormId = form.listForm;
        config.f7ListFormId = "bos_listf7";
        return config;
    }
}
