/*
 * Drives a list of data packet logs. It hides the filter panel when opened with a
 * showFilterContainer parameter and presets filter defaults from a scheme parameter. When a
 * special data permission rule for viewing data packets is enabled, it limits rows to the current
 * user's packets and uploads. Hyperlinks are intercepted: billno opens a modal progress form for a
 * task in state "4", or the log page otherwise, and packet_number opens the linked data packet
 * read-only.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 数据包日志单据列表插件
 */
public class LogListPlugin extends AbstractListPlugin {

	private static final String PACKET_NUMBER = "packet_number";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 如果有从数据包带参过来，那么需要隐藏过滤器
		Object showFilterContainer = this.getView().getFormShowParameter().getCustomParam("showFilterContainer");
		// Only the parameter's presence matters; any value, even false, hides the filter.
		if (showFilterContainer != null) {
			// 隐藏过滤器
			this.getView().setVisible(Boolean.FALSE, new String[] { "filtercontainerap" });
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The extra filter applies only when at least one special data permission rule for viewing
		// ricc_datapacket is enabled.
		if(packetSpecialPermIsEnabled()){
			//操作权限
			QFilter filter = PermissionServiceHelper.getOperationRuleFilter("ricc", "ricc_datapacket",
					"view",new StringBuilder());
			//操作权限不为空说明是有功能权限或者特殊数据权限
			boolean isFilterAll = filter != null && "1".equals(filter.getProperty()) && "=".equals(filter.getCP());
			// A null operation rule filter, or one of the form "1 =", adds no restriction.
			// Otherwise a row shows when its packet's creator is the current user, or when it has
			// packet 0, optype "6" and the current user as opuser. Example: user 42 sees logs of
			// packets they created plus their own optype "6" logs without a packet.
			if (filter == null || isFilterAll) {
				//无角色或者功能权限都直接不管
				return;
			} else {
				//仅仅拥有特殊数据权限，那么加上过滤
				long userId = RequestContext.get().getCurrUserId();
				//步骤1：日志是取的实体信息的创建者授权
				QFilter qFilter = new QFilter("packet.creator.id", "=", userId);
				//步骤2：如果有导入功能
				QFilter qFilterUpload = new QFilter("packet", "=", 0).and(new QFilter("optype", "=", "6"))
						.and(new QFilter("opuser", "=", userId));
				//两者合并过滤
				e.addCustomQFilter(qFilter.or(qFilterUpload));
			}
		}
	}
	
	private boolean packetSpecialPermIsEnabled(){
		// One enabled rule is enough; an empty collection gives false.
		DynamicObjectCollection permRuleObj = PermissionUtil.querySpecialDataPermData("view",true,new String[] { "ricc_datapacket" });
		for(DynamicObject permRule:permRuleObj){
			boolean objenabled = (Boolean)permRule.get("objenabled");
			//启用状态
			if(objenabled){
				return true;
			}
		}
		return false;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String clickField = args.getFieldName();
		// The default hyperlink action is cancelled for every field, and only billno and
		// packet_number get a replacement.
		args.setCancel(true);

		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
				.getPrimaryKeyValue();
		DynamicObject log = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_log");
		if ("billno".equals(clickField)) {
			String taskid = log.getString("taskid");
			String state = log.getString("state");
			String opType = log.getString("optype");
			String formId = getFormId(opType);
			// A progress form opens only for a log with a task id and state "4", and the task id
			// is passed as ricc_taskid. Example: optype "1" in state "4" opens
			// ricc_transferprogress as a modal.
			if (StringUtils.isNotEmpty(taskid) && "4".equals(state)) { // 打开对应操作类型的进度界面
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId(formId);

				showParameter.getOpenStyle().setShowType(ShowType.Modal);

				showParameter.getCustomParams().put("ricc_taskid", taskid);
				this.getView().showForm(showParameter);
			} else {
				// Any other state, or no task id, opens the log itself in a new main tab and
				// passes the operation type along.
				ShowParameterUtil.showLog(selectedId, this.getView(), ShowType.MainNewTabPage, opType);
			}
		} else if (PACKET_NUMBER.equals(clickField)) {
			// 从日志打开数据包单据
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setFormId("ricc_datapacket");
			billShowParameter.setPkId(log.getDynamicObject("packet").getPkValue());
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			billShowParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(billShowParameter);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//如果有参数过来设置默认的方案编码和取值
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String schemeNumber = (String)formShowParameter.getCustomParam("packschemenumber");
		// Defaults are set only when a scheme number is passed. isleachschemebumber then picks
		// either a scheme number default on batchpackscheme.number or an optype default of "2".
		if (schemeNumber != null) {
			boolean schemeIsSave = (Boolean)formShowParameter.getCustomParam("isleachschemebumber");
			if (schemeIsSave) {
				FilterColumn filter = args.getFilterColumn("batchpackscheme.number");
				filter.setDefaultValue(schemeNumber);
			}
			else {
				FilterColumn dataFilter = args.getFilterColumn("optype");
				dataFilter.setDefaultValue("2");
			}
		}
	}

	private String getFormId(String optype) {
		String formId;
		// Unknown codes fall back to ricc_addpacketprogress, the same form as code "3".
		switch (optype) {
		case "0":
			formId = "ricc_syncdataprogress";
			break;
		case "1":
			formId = "ricc_transferprogress";
			break;
		case "2":
			formId = "ricc_onekeypack";
			break;
		case "3":
			formId = "ricc_addpacketprogress";
			break;
		case "4":
			formId = "ricc_addtransferprogress";
			break;
		default:
			formId = "ricc_addpacketprogress";
		}
		return formId;
	}

}
