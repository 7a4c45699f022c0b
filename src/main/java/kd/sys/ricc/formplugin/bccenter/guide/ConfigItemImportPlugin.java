/*
 * Batch-imports records with the after-import-data event switched off.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class ConfigItemImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
        super.beforeSave(datas, logger);
        // Set after the base beforeSave runs, so the option fireAfterImportData is false in the
        // import context when the data is saved.
        this.ctx.addOption("fireAfterImportData", Boolean.FALSE);
    }
}
