/*
 * Supplies the list page for data summary records (ricc_datasummary), showing the newest update
 * time, starting a background recount and opening related pages. The "tips" label is filled when
 * the list data is first created and again after each refresh operation. The backupdate operation
 * is refused while the ricc_data_summary_task task exists; otherwise it asks for confirmation, and
 * confirmCallBack starts the schedule plan only after a Yes answer. The showlog operation opens
 * the task log list for the first job of the summary schedule plan. A click on the count hyperlink
 * finds the config item whose number matches the clicked row and opens its form.
 */
package kd.sys.ricc.formplugin.datasummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datasummary.DataSummaryHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据统计列表插件
 **/

public class DataSummaryListPlugin extends AbstractListPlugin {

	/**
	 * Operation key that starts the background recount flow in beforeDoOperation.
	 */
	private static final String BACK_UPDATE_OP = "backupdate";

	private static final String SHOW_LOG_OP = "showlog";
	/**
	 * Callback id that links the confirm dialog raised in beforeDoOperation to the check in
	 * confirmCallBack, so both places must use this same value.
	 */
	private static final String BACK_UPDATE_ACTION_ID = "back_update_action_id";



    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the update time tip on the first load of the list.
        showLastUpdateTimeTips();
    }

    /**
     * 数据最后更新时间
     */
    private void showLastUpdateTimeTips() {
        // Sorting by updatetime descending with a limit of one returns only the newest update
        // time, or an empty collection when the table has no rows.
        DynamicObjectCollection query = QueryServiceHelper.query("ricc_datasummary", "updatetime", null, "updatetime desc", 1);
        if (query.isEmpty()) {
            // With no rows there is no time to show, so the label is hidden and no text is left in
            // it.
            getView().setVisible(Boolean.FALSE, "tips");
        }
        else {
            getView().setVisible(Boolean.TRUE, "tips");
            Label tips = getControl("tips");
            Date lastUpdateTime = ((DynamicObject) query.get(0)).getDate("updatetime");
            // The pattern pads each field to two digits, so a time of 9:05:03 shows as 09:05:03.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateFormat = sdf.format(lastUpdateTime);
            tips.setText(String.format(ResManager.loadKDString("最后更新时间：%s", "DataSummaryListPlugin_5", "sys-ricc-platform", new Object[0]), dateFormat));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the refresh operation reads the time again, so the tip can lag until the user
        // refreshes.
        if ("refresh".equals(operateKey)) {
            showLastUpdateTimeTips();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();

		String key = formOperate.getOperateKey();

		// Operation keys are compared through StringUtils.equals.
		if(StringUtils.equals(BACK_UPDATE_OP, key)){
			/**
			 *如果后台任务在执行，则不执行该操作
			 */

			if (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
				// Returning here means no confirmation is asked and no second run is started while
				// the task exists.
				this.getView().showErrorNotification(ResManager.loadKDString("后台配置数据统计更新任务正在执行，请点击查看日志查看具体执行情况。", "DataSummaryListPlugin_0", "sys-ricc-platform", new Object[0]));
				return;
			}

			/**
			 * 再一次确认，提示是否要更新。
			 */
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BACK_UPDATE_ACTION_ID, this);
			// The dialog does not block, and the plan runs later in confirmCallBack only when the
			// user answers Yes.
			this.getView().showConfirm(ResManager.loadKDString("该操作将重新更新所有基础配置项的数据总数，耗时较长，确认执行？", "DataSummaryListPlugin_4", "sys-ricc-platform", new Object[0]), MessageBoxOptions.YesNo,
					confirmCallBackListener);
		} else if (StringUtils.equals(SHOW_LOG_OP, key)){
			// 查看列表日志
			this.showTaskLogDetail();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Both a Yes answer and the matching callback id are needed, so a No answer or any other
        // dialog closes with no effect.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && callBackId.equals(BACK_UPDATE_ACTION_ID)) {
            // Only starts the plan and does not wait for it, which is why the message points the
            // user to the log and to refresh.
            DataSummaryHelper.executeSchedulePlan();

            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功，请稍后查看日志获取执行状态或者刷新页面获取执行结果。", "DataSummaryListPlugin_2", "sys-ricc-platform", new Object[0]));
        }
    }

	/*** 查看任务日志**/
	private void showTaskLogDetail() {
		DynamicObject schedulePlan = DataSummaryHelper.getDataSummarySchedulePlan();
		String schedulePlanId = schedulePlan.getString("id");
		String planName = schedulePlan.getString("name");
		String planDesc = "";
		DynamicObjectCollection scheduleJobEntry = schedulePlan.getDynamicObjectCollection("entryentity");

		// Only the first job row of the plan is used for the log page.
		DynamicObject scheduleJob = scheduleJobEntry.get(0);

		// Dotted paths read fields of the job that the entry row refers to.
		String scheduleJobId = scheduleJob.getString("jobnumber.id");
		String scheduleJobNumber = scheduleJob.getString("jobnumber.number");

		String scheduleJobName = scheduleJob.getString("jobnumber.name");
		// Joins the current page id, the job id and the job number, so page P with job 7 and
		// number J1 gives P_7_J1, and the same job always gets the same page id.
		String pageId = getView().getPageId() + '_' + scheduleJobId + '_' + scheduleJobNumber;
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("sch_tasklog_details");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCaption(ResManager.loadKDString("运行日志详情", "DataSummaryListPlugin_3", "sys-ricc-platform", new Object[0]));
		// The "number" parameter is given the job id, and "jobNumber" is given the job number.
		showParameter.setCustomParam("number", scheduleJobId);
		showParameter.setCustomParam("jobNumber", scheduleJobNumber);
		showParameter.setCustomParam("jobName", scheduleJobName);
		showParameter.setCustomParam("rule", planDesc);
		showParameter.setCustomParam("scheduleId", schedulePlanId);
		showParameter.setCustomParam("planName", planName);
		showParameter.setPageId(pageId);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

    /**
     * 列表事件
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
	    super.billListHyperLinkClick(args);
        String clickField = args.getFieldName();
        // Cancels the default link handling for every field, so only the count field below reacts
        // to a click.
        args.setCancel(true);
        // Reads the primary key of the row that is currently selected in the list.
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if ("count".equals(clickField)) {
            // 查询单据对应的统计配置项
			DynamicObject dataSummary = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_datasummary");
			String configNumber = dataSummary.getString("number");
            QFilter qFilter = new QFilter("number", "=", configNumber);
            // The config item is matched by the number stored on the summary row, not by its id.
            DynamicObject configItem = BusinessDataServiceHelper.loadSingle("ricc_configitems", qFilter.toArray());
            // A null result means no config item has that number, so the user is told to run the
            // background update instead of opening a form.
            if (configItem == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据库中找不到勾选的数据，有可能已被别人删除，请点击 ”后台更新“ 更新数据。", "DataSummaryListPlugin_6", "sys-ricc-platform", new Object[0]));
                return;
            }
            ConfigItemHelper.openConfigForm(configItem, getView(), false);
        }
    }

}
