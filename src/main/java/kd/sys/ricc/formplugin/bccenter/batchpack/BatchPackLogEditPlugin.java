/*
 * Drives a small confirmation dialog about a packing run that failed in part or in full. After
 * data binding it shows the message passed in by the opener and hides buttons according to the
 * kind of failure. Save and discard send an encoded choice back to the opening form and close the
 * dialog, while detail opens the matching log record and leaves the dialog open. Every value it
 * uses arrives as a custom parameter of the show parameter.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 一键打包日志面板配置项弹窗信息插件
 */
public class BatchPackLogEditPlugin extends AbstractFormPlugin {

    /**
     * Failure kinds read from the failKey parameter; any other value leaves every button visible.
     */
    private static final String PART_FAILED = "part_failed";
    private static final String ALL_FAILED = "all_failed";

    private static final String SAVE = "save";
    private static final String DISCARD = "discard";
    private static final String CLOSE = "close";
    private static final String DETAIL = "detail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SAVE, DISCARD, CLOSE, DETAIL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String failKey = (String) showParameter.getCustomParam("failKey");
        String msg = (String) showParameter.getCustomParam("msg");
        Label label = this.getView().getControl("msglabel");
        label.setText(msg);
        // A partial failure offers keep or discard, so close is hidden; a total failure has
        // nothing to keep, so only close stays visible.
        if (PART_FAILED.equals(failKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{CLOSE});
        } else if (ALL_FAILED.equals(failKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{SAVE, DISCARD});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button =  (Button) evt.getSource();
        String clickKey = button.getKey();
        String packetNumber = (String) this.getView().getFormShowParameter().getCustomParam("packetNumber");
        String rootPageId = this.getView().getFormShowParameter().getRootPageId();
        switch (clickKey) {

            case DISCARD: {
                // 自动删除未完整打包的传输包
                this.getView().returnDataToParent(DISCARD+"@"+packetNumber+"@"+rootPageId);
                this.getView().close();
                break;
            }
            case SAVE: {
                // 返回页面该未打包的传输包
                this.getView().returnDataToParent(SAVE+"@"+packetNumber+"@"+rootPageId);
                this.getView().close();
                break;
            }
            case DETAIL:{
                this.showDetailLogForm();
                break;
            }
        }
    }

    /**
     * 打开配置包日志表详情
     */
    private void showDetailLogForm() {
        // The cast requires the logId parameter to hold a Long or null.
        Long logId = (Long)this.getView().getFormShowParameter().getCustomParam("logId");

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("ricc_log");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(logId);

        this.getView().showForm(showParameter);

    }

}
