/*
 * Runs the integration scheme chosen in the item layout dialog when the ok operation fires. It
 * first checks that a row is selected and that no selected scheme is disabled, then loads the
 * first selected row's scheme by its stored type, hands it to IscSyncHelper as either a data copy
 * trigger or a service flow, and records a log against the item id passed in. Service flows
 * continue in closedCallBack: returned flow parameters start the flow, and a success result from
 * the flow event shows a notice and opens the instance list.
 */
package kd.sys.ricc.formplugin.bdcenter.item;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.isc.IscSyncHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 基础数据项的集成同步：在方案选择界面（ricc_basedata_itemlayout）执行勾选的启动方案或服务流程
 */
public class BdCenterIscSyncPlugin extends AbstractFormPlugin {

    private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    private static final String ISC_SERVICE_FLOW = "isc_service_flow";
    private static final String SUCCESS = "success";
    private static final String SCHEME = "scheme";
    private static final String SCHEME_ENTRY = "ricc_schemeentry";
    private static final String ISCTYPE = "isctype";
    private static final String DIRECTION = "direction";
    private static final String EXECUTE_FLOW_EVENT = "execute_flow_event";
    private static final String GET_FLOW_PARAMS = "get_flow_params";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置基础数据项的上下行方向类型
        Label label = this.getView().getControl(DIRECTION);
        label.setText((String) this.getView().getFormShowParameter().getCustomParam(DIRECTION));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Other operations pass through; for ok this method runs its checks but never cancels the
        // operation itself.
        if (!StringUtils.equals("ok", op.getOperateKey())) {
            return;
        }
        EntryGrid grid = this.getView().getControl(SCHEME_ENTRY);
        int[] selectRows = grid.getSelectRows();
        // 未选中行，提示并终止
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择集成方案！",
                    "BdCenterIscSyncPlugin_0", "sys-ricc-platform"));
            return;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity(SCHEME_ENTRY);
        // 已选中方案中有方案被禁用
        for (int selectRow : selectRows) {
            DynamicObject scheme = entity.get(selectRow).getDynamicObject(SCHEME);
            // One selected scheme whose enable value is "0" stops the whole run; rows without a
            // scheme are not checked here.
            if (scheme != null && StringUtils.equals(scheme.getString("enable"), "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("勾选的方案已被禁用，请先启用后再试！",
                        "BdCenterIscSyncPlugin_1", "sys-ricc-platform"));
                return;
            }
        }
        // Only the first selected row is executed; the other selected rows are only checked for
        // being enabled.
        DynamicObject itemScheme = entity.get(selectRows[0]);
        String iscType = itemScheme.getString(ISCTYPE);
        // The row's isctype value is the entity name the scheme is loaded from, by the stored
        // scheme id.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(itemScheme.get("scheme_id"), iscType);
        // 勾选的方案可能被删除，无法获取方案信息
        if (Objects.isNull(scheme)) {
            this.getView().showErrorNotification(ResManager.loadKDString("勾选的方案可能被删除，请重新刷新页面重试！",
                    "BdCenterIscSyncPlugin_2", "sys-ricc-platform"));
            return;
        }
        // The type is compared ignoring case; a type matching neither constant starts nothing, yet
        // the log below is still recorded.
        if (ISC_DATA_COPY_TRIGGER.equalsIgnoreCase(iscType)) {
            IscSyncHelper.startDataCopyTrigger(this.getView(), scheme);
        } else if (ISC_SERVICE_FLOW.equalsIgnoreCase(iscType)) {
            IscSyncHelper.startFlow(this.getView(), this.getPluginName(), scheme);
        }
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        // The log is written after the start, under ricc_basedata_item with the id from the show
        // parameter.
        IscSyncHelper.recordLog(scheme, iscType, "ricc_basedata_item", id);
    }

    /**
     * 返回流程参数时据此启动流程；提交流程事件返回成功时提示并打开实例列表
     *
     * @param evt 回调对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if (GET_FLOW_PARAMS.equals(action)) {
            // The returned flow parameters are handed over as they arrive, and the helper parses
            // them and starts the flow.
            IscSyncHelper.parseAndStartFlow(data, this.getView());
        } else if (EXECUTE_FLOW_EVENT.equals(action) && SUCCESS.equals(data)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "BdCenterIscSyncPlugin_3",
                    "sys-ricc-platform"));
            IscSyncHelper.openFlowInstList(null, this.getView());
        }
    }
}
