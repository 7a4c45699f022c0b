/*
 * Handles the upload form's OK button. On click it reads the files in the attachment panel and
 * shows a tip if there are none, then passes the panel and its file list to
 * DataPackageUploadUtil.packageCheck. A non-null result is shown as an error and the form stays
 * open. A null result is the only success case: it returns TRUE to the parent form and closes.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploadUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 上传传输包界面插件：确定时逐个解析附件面板中的传输包文件并导入，全部成功后返回传输包列表
 */
public class PackageUploadPlugin extends AbstractFormPlugin {

    /**
     * 传输包文件附件面板
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click compares the source key against that one button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BTN_OK, source.getKey())) {
            this.uploadPackage();
        }
    }

    /**
     * 导入附件面板中的传输包：成功的文件从面板中移除，失败时显示失败原因并停留在当前界面
     */
    private void uploadPackage() {
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        // With no files, packageCheck is never called and the form stays open.
        if (attachments.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传传输包文件。", "PackageUploadPlugin_0",
                    "sys-ricc-platform", new Object[0]));
            return;
        }
        String errorMsg = DataPackageUploadUtil.packageCheck(attachmentPanel, attachments);
        // Any non-null message, even an empty one, counts as failure.
        if (errorMsg != null) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // 返回传输包列表，列表刷新并提示导入成功
        this.getView().returnDataToParent(Boolean.TRUE);
        // Closing happens only after TRUE is handed to the parent, so the parent gets the result
        // when this form closes.
        this.getView().close();
    }
}
