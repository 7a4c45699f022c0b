// Stand-in for the Kingdee platform's batch import plug-in: the import engine (kd.bos.stub.ImportEngine) calls its hooks.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

/**
 * The import plug-in an entity's importdata operation names: the engine hands it the rows read from the file before it
 * saves them (beforeSave); the plug-in may set import options in its context.
 */
public class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext();

    /** before the rows are saved; a plug-in may drop rows or log them as failed */
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
    }
}
