// Stand-in for the Kingdee platform's form configuration factory: it prepares a page to be opened on the server.
package kd.bos.mvc;

import java.util.UUID;

import kd.bos.form.FormShowParameter;

public final class FormConfigFactory {

    private FormConfigFactory() {
    }

    /** gives the page its id and its form's configuration; the page itself opens through the form service */
    public static void createConfig(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.getFormConfig();
        kd.bos.stub.ServerPages.prepare(parameter);
    }
}
