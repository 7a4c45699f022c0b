/*
 * Static helpers that start data-copy triggers and service flows from a form view, plus one that
 * writes a log row. startDataCopyTrigger picks a path by trigger_type: one opens a modal
 * event-parameter form, and the manual path either calls the remote data copy service directly or
 * opens a new execution bill when parameter entries exist. startFlow loads the newest
 * isc_service_flow_r record for a scheme and parses its define_json_tag JSON. It then opens an
 * event-parameter or manual-parameter form whose close callback returns to the given plugin, or it
 * starts the flow directly. Flow starts end in invokeFlowService, which calls the remote flow
 * service and opens the instance list filtered by the returned id.
 */
package kd.sys.ricc.business.isc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.isc.IscJson;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class IscSyncHelper {

    /**
     * Used only in the catch blocks of manualTrigger and invokeFlowService, which log the
     * exception before showing its message.
     */
    private static final Log logger = LogFactory.getLog(IscSyncHelper.class);

    /**
     * Compared case-sensitively with trigger_type in startDataCopyTrigger but case-insensitively
     * with init_mode in startFlow.
     */
    public static final String EVENT = "event";
    public static final String TRIGGER_TYPE = "trigger_type";
    public static final String TRIGGER_ID = "triggerId";
    public static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    public static final String SUCCESS = "success";
    public static final String ISC_SERVICE_FLOW_R = "isc_service_flow_r";
    /**
     * Action ids given to CloseCallBack, so the plugin's close handler can tell the
     * event-parameter form from the manual-parameter form.
     */
    public static final String EXECUTE_FLOW_EVENT = "execute_flow_event";
    public static final String FLOW_ID = "flow_id";
    public static final String GET_FLOW_PARAMS = "get_flow_params";
    public static final String CATEGORY = "category";


    /** 同步数据
     * @param view
     * @param trigger
     */
    public static void startDataCopyTrigger(IFormView view, DynamicObject trigger) {
        // Any trigger_type other than exactly "event", including null, takes the manual path.
        if (EVENT.equals(trigger.getString(TRIGGER_TYPE))) {
            eventTrigger(view, trigger);
        } else {
            manualTrigger(view, trigger);
        }
    }

    /** 事件触发
     * @param view
     * @param trigger
     */
    public static void eventTrigger(IFormView view, DynamicObject trigger) {
        // Only the trigger id is passed; the modal form gets no close callback, so nothing comes
        // back to this helper.
        Map<String, Object> params = new HashMap<>(1);
        params.put(TRIGGER_ID, trigger.getPkValue());
        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_event_trigger_param", ShowType.Modal, params, null, null);
        view.showForm(formShowParameter);
    }

    /** 手动触发-手动触发
     * @param view
     * @param trigger
     */
    public static void manualTrigger(IFormView view, DynamicObject trigger) {
        // The trigger number, not its id, identifies the trigger to the remote data copy service.
        String number = trigger.getString("number");
        Map<String, Object> params = new HashMap<>(1);
        params.put(TRIGGER_ID, trigger.getPkValue());

        // 参数分录是否存在
        if (trigger.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY).isEmpty()) {
            // 不存在，直接调用
            try {
                // Arguments are the trigger number, a map holding only the trigger id, and null. A
                // result without a success key makes toString throw, which the catch below turns
                // into an error notification.
                Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "start", new Object[]{number, params, null});
                // parseBoolean is true only for the text "true" in any case; every other value
                // goes to the error branch with the returned msg.
                if (Boolean.parseBoolean(resMap.get(SUCCESS).toString())) {
                    view.showSuccessNotification((String)resMap.get("msg"));
                    String executionNumber = (String)resMap.get("execution_number");
                    List<QFilter> qFilterList = new ArrayList<>(1);
                    // Filtering on execution_number limits the list to the execution records of
                    // this one run.
                    qFilterList.add(new QFilter("number", "=", executionNumber));
                    ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("isc_data_copy_execution", "bos_list", ShowType.Modal, null, qFilterList, "", "");
                    StyleCss style = new StyleCss();
                    // Same 1200 by 600 modal size as openFlowInstList.
                    style.setWidth("1200");
                    style.setHeight("600");
                    listShowParameter.getOpenStyle().setInlineStyleCss(style);
                    view.showForm(listShowParameter);
                } else {
                    view.showErrorNotification((String) resMap.get("msg"));
                }
            } catch (Exception e) {
                logger.error("IscSyncHelper.manualTrigger 执行发生异常。", e);
                view.showErrorNotification(e.getMessage());
            }
        } else {
            // 存在，单据view呈现
            BillShowParameter p = new BillShowParameter();
            p.setFormId("isc_data_copy_execution");
            p.setCustomParams(params);
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setStatus(OperationStatus.ADDNEW);
            view.showForm(p);
        }
    }


    /** 同步服务流程发起
     * @param view
     * @param plugin
     * @param scheme
     */
    public static void startFlow(IFormView view, String plugin, DynamicObject scheme) {
        // The scheme id is used as the flow filter in findReleasedFlow and, on the event path, as
        // the flow_id sent to the event form.
        long pk = scheme.getLong("id");

        // 无效数据过滤
        DynamicObject releasedFlow = findReleasedFlow(pk);
        // A missing record and a non-positive id both produce the same not-released message.
        if (Objects.isNull(releasedFlow)) {
            view.showErrorNotification(ResManager.loadKDString("所选流程未发布！", "IscSyncHelper_0", "sys-ricc-platform", new Object[0]));
            return;
        }

        long releasedFlowId = releasedFlow.getLong("id");
        if (releasedFlowId <= 0) {
            view.showErrorNotification(ResManager.loadKDString("所选流程未发布！", "IscSyncHelper_0", "sys-ricc-platform", new Object[0]));
            return;
        }

        // 查询isc_service_flow_r
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(releasedFlowId, ISC_SERVICE_FLOW_R);
        String type = cfg.getString("init_mode");

        // 获取jsonTag
        String json = cfg.getString("define_json_tag");
        Map<String, Object> define = (Map<String, Object>) IscJson.toObject(json);

        // 解析json，解析参数
        if (EVENT.equalsIgnoreCase(type)) {
            // 事件eventStart
            executeFlowEvent(view, pk, define, plugin);
        } else {
            // apiStart 手动触发-或manualStart
            executeFlowManual(view, releasedFlowId, define, plugin);
        }
    }

    /** 解析并开启流程
     * @param returnData
     * @param view
     */
    public static void parseAndStartFlow(Object returnData, IFormView view) {
        // Any returnData that is not a Map is ignored without a message.
        if (returnData instanceof Map) {
            Map<String, Object> resMap = (Map<String, Object>) returnData;
            // flow_id must be a String holding a long; null or non-numeric text makes parseLong
            // throw here.
            long flowId = Long.parseLong((String) resMap.get(FLOW_ID));
            List<Map<String, Object>> values = (List<Map<String, Object>>) resMap.get("values");

            // 加载流程数据
            DynamicObject flowDy = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW_R);
            if (Objects.isNull(flowDy)) {
                view.showErrorNotification(ResManager.loadKDString("对应的服务流程没找到，可能已经被删除，请刷新页面重试！", "IscSyncHelper_1", "sys-ricc-platform", new Object[0]));
                return;
            }

            String number = flowDy.getString("number");
            // The flow number and the values list become the two arguments of the remote start
            // call.
            Object[] objects = {number, values};
            invokeFlowService(objects, view);
        }
    }

    /** 查询流程最新发布的isc_service_flow_r记录
     * @param flowId
     * @return
     */
    public static DynamicObject findReleasedFlow(long flowId) {
        DynamicObject releaseFlow = null;
        // Sorting by createtime DESC then version DESC with a limit of 1 returns the newest
        // record; of two records created at the same time, versions 2 and 3, version 3 is chosen.
        // Null comes back when no record matches.
        QFilter[] qFilters = {new QFilter("flow", "=", flowId)};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                ISC_SERVICE_FLOW_R, "id,init_mode,name,number", qFilters, "createtime DESC, version DESC", 1);
        if (dynamicObjects.length > 0) {
            releaseFlow = dynamicObjects[0];
        }
        return releaseFlow;
    }

    /** 事件开始
     * @param view
     * @param pk
     * @param define
     * @param plugin
     */
    public static void executeFlowEvent(IFormView view, Long pk, Map<String, Object> define, String plugin) {
        // Builds flow_id, meta and node from the diagram, then opens a modal form whose close
        // result reaches the plugin under execute_flow_event.
        Map<String, Object> params = getOpenEventParamFromDiagram(define, pk);
        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_sf_event_param", ShowType.Modal, params, null, null);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, EXECUTE_FLOW_EVENT));
        view.showForm(formShowParameter);
    }

    /** 从diagram中获取参数
     * @param define
     * @param releasedFlowId
     * @return
     */
    public static Map<String, Object> getOpenEventParamFromDiagram(Map<String, Object> define, long releasedFlowId) {
        // Expects define to hold a diagram map with a nodes map; a missing level throws here.
        Map<String, Object> diagram = (Map<String, Object>) define.get("diagram");
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        Collection<Map<String, Object>> nodeValues = (Collection) nodes.values();
        Iterator<Map<String, Object>> nodeIterator = nodeValues.iterator();
        // meta stays 0L and node stays null when no EventStarter node exists.
        Map<String, Object> params = new HashMap<>(3);
        params.put(FLOW_ID, releasedFlowId);
        params.put("meta", 0L);
        params.put("node", null);

        // The first node of type EventStarter in the nodes map's iteration order wins, matched
        // case-insensitively; its data_schema becomes meta and the node itself becomes node.
        while (nodeIterator.hasNext()) {
            Map<String, Object> item = nodeIterator.next();
            String type = (String) item.get("type");
            if ("EventStarter".equalsIgnoreCase(type)) {
                params.put("meta", item.get("data_schema"));
                params.put("node", item);
                break;
            }
        }
        return params;
    }

    /** 手动开始
     * @param view
     * @param releasedFlowId
     * @param define
     * @param plugin
     */
    public static void executeFlowManual(IFormView view, long releasedFlowId, Map<String, Object> define, String plugin) {
        // Any input variable means the user sets values in a modal form first; the close result
        // reaches the plugin under get_flow_params.
        List<Map<String, Object>> inputList = getInputVariablesFromDiagram(define);
        if (!inputList.isEmpty()) {
            Map<String, Object> params = new HashMap<>(2);
            params.put(FLOW_ID, releasedFlowId);
            params.put("params", inputList);
            FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_sf_manual_params", ShowType.Modal, params, ResManager.loadKDString("设置参数值", "IscSyncHelper_2", "sys-ricc-platform", new Object[0]), null);
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, GET_FLOW_PARAMS));
            view.showForm(formShowParameter);
        } else {
            // 无输入参数，直接调用流程
            DynamicObject flowDy = BusinessDataServiceHelper.loadSingle(releasedFlowId, ISC_SERVICE_FLOW_R);
            if (Objects.isNull(flowDy)) {
                view.showErrorNotification(ResManager.loadKDString("对应的服务流程没找到，可能已经被删除，请刷新页面重试！", "IscSyncHelper_1", "sys-ricc-platform", new Object[0]));
                return;
            }

            String number = flowDy.getString("number");
            Object[] objects = {number};
            invokeFlowService(objects, view);
            // Shown after invokeFlowService returns, in addition to the notification that method
            // shows itself.
            view.showSuccessNotification(ResManager.loadKDString("流程已触发！","IscSyncHelper_3", "sys-ricc-platform", new Object[0]));
        }
    }

    /** 从流程定义的variables中获得输入参数
     * @param define
     * @return
     */
    public static List<Map<String, Object>> getInputVariablesFromDiagram(Map<String, Object> define){
        // variables must be an ArrayList; a null or absent list throws on the next line.
        ArrayList<Map<String, Object>> variables = (ArrayList<Map<String, Object>>) define.get("variables");
        Iterator<Map<String, Object>> variablesIterator = variables.iterator();
        List<Map<String, Object>> list = new ArrayList<>(variables.size());
        while (variablesIterator.hasNext()) {
            Map<String, Object> item = variablesIterator.next();
            // Only entries whose is_input is Boolean.TRUE are kept; false or missing values are
            // skipped.
            Boolean input = (Boolean) item.get("is_input");
            if (Boolean.TRUE.equals(input)) {
                Map<String, Object> m = new HashMap<>(6);
                m.put("name", item.get("name"));
                // category is lowercased and stored under both class_type and category, so "Basic"
                // becomes "basic"; a missing category becomes the text "null".
                m.put("class_type", String.valueOf(item.get(CATEGORY)).toLowerCase());
                m.put("type", item.get("type"));
                m.put(CATEGORY, String.valueOf(item.get(CATEGORY)).toLowerCase());
                m.put("is_array", item.get("is_array"));
                // init_value is wrapped in a one-element String array, whose element is null when
                // the variable has no initial value.
                m.put("init_value", new String[]{(String) item.get("init_value")});
                list.add(m);
            }
        }

        return list;
    }

    /** 调用流程服务并打开流程实例列表
     * @param objects
     * @param view
     */
    public static void invokeFlowService(Object[] objects, IFormView view) {
        try {
            // The remote start returns the instance id as a Long, which becomes the single filter
            // of the instance list.
            Long restId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", objects);
            List<QFilter> qFilterList = new ArrayList<>(1);
            qFilterList.add(new QFilter("id", "=", restId));
            openFlowInstList(qFilterList, view);
            view.showSuccessNotification(ResManager.loadKDString("已经提交流程执行!","IscSyncHelper_4", "sys-ricc-platform", new Object[0]));
        } catch (Exception e){
            logger.error("IscSyncHelper.invokeFlowService 执行发生异常。", e);
            view.showErrorNotification(e.getMessage());
        }
    }

    /** 打开流程实例列表 isc_sf_proc_inst
     * @param qFilterList
     * @param view
     */
    public static void openFlowInstList(List<QFilter> qFilterList, IFormView view) {
        // Opens the instance list as a 1200 by 600 modal window limited by the given filters.
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("isc_sf_proc_inst", "bos_list", ShowType.Modal, null, qFilterList, "", "");
        StyleCss style = new StyleCss();
        style.setWidth("1200");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        view.showForm(listShowParameter);
    }

    /** 记录日志到ricc_basedata_log
     * @param scheme
     * @param iscType
     * @param itemType 业务对象的实体标识
     * @param itemId 业务对象ID
     */
    public static void recordLog(DynamicObject scheme, String iscType, String itemType, Object itemId) {
        // The business object is read through the cache by its id and entity id; the entity id is
        // also stored as logtype.
        DynamicObject bizObject = BusinessDataServiceHelper.loadSingleFromCache(itemId, itemType);
        DynamicObject baseDataLog = BusinessDataServiceHelper.newDynamicObject("ricc_basedata_log");
        baseDataLog.set("logtype", itemType);
        baseDataLog.set("bizobject", bizObject);
        baseDataLog.set("scheme", scheme);
        baseDataLog.set("isctype", iscType);
        baseDataLog.set("billno", scheme.getString("number"));
        // optime gets the current time in epoch milliseconds.
        baseDataLog.set("optime", System.currentTimeMillis());
        // Each call saves exactly one new log row at once.
        SaveServiceHelper.save(new DynamicObject[]{baseDataLog});
    }

}
