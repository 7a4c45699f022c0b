/*
 * Dialog that copies the caller's content parameter into its content field when the data is
 * created, so the field shows whatever was passed.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 显示内容的对话框（ricc_show_content_dialog）：显示传入的内容（content）
 */
public class ShowContentDialogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("content", this.getView().getFormShowParameter().getCustomParam("content"));
    }
}
