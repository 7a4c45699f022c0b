/*
 * Handles the report-settings dialog: its confirm button asks TrainReportUtils to build a report
 * from this view's data. On success it notifies the parent view and closes the dialog; on failure
 * the dialog stays open.
 */
package kd.sys.ricc.formplugin.training;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.business.training.TrainReportUtils;

/**
 * @description 生成报告的插件
 */
public class TrainReportConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btn_confirm" is registered, so click handles just that button.
        this.addClickListeners("btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = this.getControl("btn_confirm");
        if (!"btn_confirm".equals(control.getKey())) {
            return;
        }
        //开始创建。
        boolean createTrainRpt = TrainReportUtils.createTrainRpt(this.getView());
        if (createTrainRpt) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null){
                parentView.showSuccessNotification(ResManager.loadKDString("生成报告成功。", "TrainReportConfigPlugin_0", "sys-ricc-platform"));
                //将父页面的操作推送到前端
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }

    }
}
