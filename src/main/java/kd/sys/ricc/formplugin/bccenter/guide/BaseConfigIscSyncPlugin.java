/*
 * Lets the user pick one of a configuration item's integration schemes and start a sync through
 * it. On creation it copies the item's scheme entries, together with each scheme's current enable
 * flag, into an entry grid. On the ok operation it checks the selection, loads the chosen scheme,
 * starts either a data copy trigger or a service flow depending on the scheme type, and writes a
 * log record. Callbacks from those flows are handled in closedCallBack. The item id and the
 * direction text come from the show parameter's custom params.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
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
 * 同步两端基础配置信息
 */

public class BaseConfigIscSyncPlugin extends AbstractFormPlugin {

    /**
     * ISC_TYPE and ISCTYPE hold the same field key; isc_data_copy_trigger and isc_service_flow are
     * the scheme entity types that decide how a sync is started.
     */
    private static final String ISC_TYPE = "isctype";
    private static final String SCHEME_STATUS = "schemestatus";
    private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    private static final String ISC_SERVICE_FLOW = "isc_service_flow";
    private static final String SUCCESS = "success";
    private static final String SCHEME = "scheme";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ISCTYPE = "isctype";
    private static final String DIRECTION = "direction";
    private static final String EXECUTE_FLOW_EVENT = "execute_flow_event";
    private static final String GET_FLOW_PARAMS = "get_flow_params";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String direction = (String) customParams.get(DIRECTION);

        // 设置配置项的上下行方向类型
        Label label = this.getView().getControl(DIRECTION);
        label.setText(direction);
        Object itemId = customParams.get("id");

        // The item is loaded through the cache by the id passed in, and each of its
        // ricc_schemeentry rows becomes one grid row.
        DynamicObject configItem = BusinessDataServiceHelper.loadSingleFromCache(itemId, "ricc_configitems");
        DynamicObjectCollection itemSchemes = (DynamicObjectCollection) configItem.get("ricc_schemeentry");
        for (int i=0, size=itemSchemes.size(); i<size; i++) {
            // 创建新行用于存储已存在的isv方案和服务集成方案
            this.getModel().createNewEntryRow(ENTRY_ENTITY);
            // 获取集成方案
            DynamicObject itemScheme = itemSchemes.get(i);
            // 获取方案小分录的方案
            DynamicObject scheme = ((DynamicObject) itemScheme.get(SCHEME));
            // The scheme is reloaded by its own type to read its enable flag; an entry with no
            // scheme gets a null status.
            DynamicObject schemeEntity = scheme == null ? null : BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(),
                    scheme.getDynamicObjectType().getName());
            // Values are written at index i, which assumes the grid starts empty so the i-th new
            // row lands at position i.
            this.getModel().setValue(ISCTYPE, itemScheme.get(ISCTYPE), i);
            // The id column keeps scheme_id as stored on the entry; it is later used, with isctype
            // as the entity name, to load the scheme.
            this.getModel().setValue("id", itemScheme.get("scheme_id"), i);
            this.getModel().setValue(SCHEME, scheme, i);
            this.getModel().setValue(SCHEME_STATUS, schemeEntity == null ? null : schemeEntity.get("enable"), i);
            this.getModel().setValue("explain", itemScheme.get("entryexplain"), i);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        if (StringUtils.equals("ok", opKey)) {
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            // 未选中行，提示并终止保存
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择集成方案！",
                        "BaseConfigIscSyncPlugin_0", "sys-ricc-platform"));
                // 中断保存
                return;
            }

            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // 已选中方案中有方案被禁用
            for (int selectRow : selectRows) {
                DynamicObject itemScheme = entity.get(selectRow);
                String status = (String) itemScheme.get(SCHEME_STATUS);
                if (StringUtils.equals(status, "0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("勾选的方案已被禁用，请先启用后再试！",
                            "BaseConfigIscSyncPlugin_1", "sys-ricc-platform"));
                    return;
                }
            }
            // Only the first selected row is synced, even when several selected rows pass the
            // check.
            int selectedNum = selectRows[0];
            String schemeId = (String) this.getView().getModel().getValue("id", selectedNum);
            String iscType = (String) this.getView().getModel().getValue(ISCTYPE, selectedNum);
            // A scheme deleted since the grid was filled comes back null and stops the action
            // here.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, iscType);
            // 勾选的方案可能被删除，无法获取方案信息
            if(Objects.isNull(scheme)){
                this.getView().showErrorNotification(
                    ResManager.loadKDString("勾选的方案可能被删除，请重新刷新页面重试！",
                    "BaseConfigIscSyncPlugin_2", "sys-ricc-platform"));
                return;
            }
            if(ISC_DATA_COPY_TRIGGER.equalsIgnoreCase(iscType)){
                IscSyncHelper.startDataCopyTrigger(this.getView(), scheme);
            }else if(ISC_SERVICE_FLOW.equalsIgnoreCase(iscType)){
                IscSyncHelper.startFlow(this.getView(), this.getPluginName(), scheme);
            }
            // The log is written for any type, including one that matches neither branch, against
            // the configuration item id passed in.
            Object id =  this.getView().getFormShowParameter().getCustomParams().get("id");
            IscSyncHelper.recordLog(scheme, iscType, "ricc_configitems", id);
        }
    }

    /**
     * 根据标识判断返回的数据是什么，如果返回流程参数，则根据参数启动流程
     * 如果是提交流程事件返回的结果，则显示提示信息，打开实例列表
     *
     * @param evt 回调对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // get_flow_params returns parameters that are parsed to start a flow; execute_flow_event
        // reports success by returning the exact text success, after which the flow instance list
        // is opened.
        if (GET_FLOW_PARAMS.equals(action)) {
            IscSyncHelper.parseAndStartFlow(data, this.getView());
        } else if (EXECUTE_FLOW_EVENT.equals(action) && SUCCESS.equals(data)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "BaseConfigIscSyncPlugin_3",
                    "sys-ricc-platform"));
            IscSyncHelper.openFlowInstList(null, this.getView());
        }
    }

}
