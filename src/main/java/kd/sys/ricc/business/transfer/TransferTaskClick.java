/*
 * Reacts to a transfer task's progress and its completion. For progress, it opens the transfer
 * progress form in the view from getShowFormView, or warns on the main view when that view is
 * gone. On completion, it shows the logs filtered by the finished task's id in a modal window.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class TransferTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        // Opens nothing when a progress form is already reported to exist.
        if(!isExistProgressForm()){
            IFormView view=getShowFormView();
            if(view!=null){
                FormShowParameter showParameter=getFormShowParameter("ricc_transferprogress");
                view.showForm(showParameter);
                // Keeps the opened form's page id on the parent class.
                this.setProgressPageId(showParameter.getPageId());
            }else{
                getMainView().showMessage(ResManager.loadKDString("启动传输任务的列表界面已关闭，无法再打开传输进度界面", "TransferTaskClick_0", "sys-ricc-platform", new Object[0]));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view=getShowFormView();
        // Without a view there is nothing to show the logs in.
        if (view == null) {
            return;
        }
        // Matches log rows whose taskid equals the completed task's id.
        QFilter qFilter = new QFilter("taskid", "=", taskInfo.getId());
        ShowParameterUtil.showLogs(view,qFilter, ShowType.Modal);
    }
}
