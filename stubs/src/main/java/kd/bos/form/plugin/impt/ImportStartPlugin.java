// Stand-in for the Kingdee platform's import dialog (bos_importstart) of a list's importdata operation: uploads the Excel files and runs the import engine.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.ImportEngine;

/**
 * OK imports each uploaded file with the chosen import type (importtype) and key fields (keyfields): the file goes to the
 * file service, an import log is made, the engine imports the file; the dialog shows each file's totals and failed rows.
 */
public class ImportStartPlugin extends AbstractFormPlugin {

    private static final String PANEL = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        AttachmentPanel panel = getControl(PANEL);
        if (panel.getAttachmentData().isEmpty()) {
            getView().showTipNotification("请先上传要引入的Excel文件。");
            return;
        }
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put("Type", getModel().getValue("importtype"));
        params.put("KeyFields", getModel().getValue("keyfields"));
        String entity = (String) params.get("BillFormId");
        StringBuilder report = new StringBuilder();
        for (Map<String, Object> file : panel.getAttachmentData()) {
            String name = (String) file.get("name");
            String path = "/" + RequestContext.get().getAccountId() + "/import/" + entity + "/"
                    + UUID.randomUUID().toString().replace("-", "") + "/" + name;
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) file.get("url"))) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            params.put("Url", path);
            ImportLogger logger = ImportEngine.run(params, ImportEngine.newLog((String) params.get("ListName")));
            report.append(String.format("%s：引入完成，总数：%d，成功：%d，失败：%d", name, logger.getTotal(),
                    logger.getTotal() - logger.getFailed(), logger.getFailed()));
            report.append(logger.getLogs().isEmpty() ? "" : "\n" + logger).append('\n');
            panel.remove(file);
        }
        getView().showMessage(report.toString().trim());
    }
}
