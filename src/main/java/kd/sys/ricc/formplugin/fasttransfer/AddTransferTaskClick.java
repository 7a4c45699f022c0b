/*
 * Opens one progress form for an add-transfer task on the view that started it and records its
 * page id, or tells the main view that the list is closed; when the task completes, it shows that
 * task's logs modally.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class AddTransferTaskClick extends AbstractProgressTaskClick {

	public void showProgress() {
		// Skipped when a progress form is already recorded, so repeated clicks do not open a
		// second one.
		if (!isExistProgressForm()) {
			IFormView view = this.getShowFormView();
			if (view != null) {
				FormShowParameter showParameter = this.getFormShowParameter("ricc_addtransferprogress");
				view.showForm(showParameter);
				String pageId = showParameter.getPageId();
				this.setProgressPageId(pageId);
			} else {
				this.getMainView().showMessage(ResManager.loadKDString(
						"启动添加传输任务的列表界面已关闭，无法再打开传输进度界面", "AddTransferTaskClick_0", "sys-ricc-platform"));
			}
		}
	}

	@Override
	public void complete(TaskInfo taskInfo) {
		IFormView view = this.getShowFormView();
		// The launching view may already be closed, so the logs are only shown while it is open.
		if (view == null) {
			return;
		}
        QFilter qFilter = new QFilter("taskid","=",taskInfo.getId());
		ShowParameterUtil.showLogs(view, qFilter, ShowType.Modal);
	}
}
