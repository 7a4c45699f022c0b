package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.business.impt.ImportParamAdapter;

/**
 * 构建表单、列表打开参数的工具类
 */
public class ShowParameterUtil {

    /**
     * 日志列表
     */
    private static final String RICC_LOG = "ricc_log";

    /**
     * 标准列表模板
     */
    private static final String BOS_LIST = "bos_list";

    private ShowParameterUtil() {
    }

    /**
     * 构建动态表单的打开参数
     *
     * @param formId 表单编码
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param caption 标题，为空时使用表单标题
     * @param plugin 需要动态添加的插件类名，可为空
     * @return kd.bos.form.FormShowParameter 打开参数
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType,
            Map<String, Object> customParams, String caption, String plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        setCommonParameter(formShowParameter, showType, customParams, caption, plugin);
        return formShowParameter;
    }

    /**
     * 构建动态表单的打开参数，并设置关闭回调
     *
     * @param formId 表单编码
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param caption 标题，为空时使用表单标题
     * @param plugin 需要动态添加的插件类名，可为空
     * @param closeCallBack 关闭回调
     * @return kd.bos.form.FormShowParameter 打开参数
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType,
            Map<String, Object> customParams, String caption, String plugin, kd.bos.form.CloseCallBack closeCallBack) {
        // The common parameters are built first, then the callback that fires when the opened form
        // closes is attached.
        FormShowParameter formShowParameter = formShowParameter(formId, showType, customParams, caption, plugin);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    /**
     * 构建以模态方式打开的动态表单的打开参数
     *
     * @param formId 表单编码
     * @param customParams 自定义参数，可为空
     * @return kd.bos.form.FormShowParameter 打开参数
     */
    public static FormShowParameter simpleFormShowParameter(String formId, Map<String, Object> customParams) {
        // No caption or plugin is passed, so the form keeps its own caption and plugins.
        return formShowParameter(formId, ShowType.Modal, customParams, null, null);
    }

    /**
     * 构建列表的打开参数
     *
     * @param formId 单据（业务对象）编码
     * @param listTemplate 列表模板，如bos_list
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param filters 列表过滤条件，可为空
     * @param caption 标题，为空时使用列表标题
     * @param plugin 需要动态添加的插件类名，可为空
     * @return kd.bos.list.ListShowParameter 打开参数
     */
    public static ListShowParameter listShowParameter(String formId, String listTemplate, ShowType showType,
            Map<String, Object> customParams, List<QFilter> filters, String caption, String plugin) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The business object goes into the bill form id, while formId holds the list template
        // that renders it.
        listShowParameter.setBillFormId(formId);
        listShowParameter.setFormId(listTemplate);
        setCommonParameter(listShowParameter, showType, customParams, caption, plugin);
        // Filters are appended to any already on the list filter parameter. Null entries are
        // skipped, so a null filter leaves the list unfiltered by it.
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
        return listShowParameter;
    }

    /**
     * 构建标准列表（bos_list）的打开参数
     *
     * @param formId 单据（业务对象）编码
     * @param showType 打开方式
     * @param filter 列表过滤条件，可为空
     * @return kd.bos.list.ListShowParameter 打开参数
     */
    public static ListShowParameter simpleListShowParameter(String formId, ShowType showType, QFilter filter) {
        // A null filter is allowed here; listShowParameter drops it and the list opens without
        // that condition.
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        return listShowParameter(formId, BOS_LIST, showType, null, filters, null, null);
    }

    /**
     * 按配置项的页面进入参数设置列表的打开参数（自定义参数、应用、标题、插件）
     *
     * @param listShowParameter 列表打开参数
     * @param pageEnterParam 页面进入参数JSON串，可为空
     */
    public static void setPageEnterParam(ListShowParameter listShowParameter, String pageEnterParam) {
        // Parsing of the JSON string and setting of the parameters are done entirely by
        // ImportParamAdapter.
        ImportParamAdapter.specialFormParameters(pageEnterParam, listShowParameter);
    }

    /**
     * 获取以新页签打开表单时使用的父页面ID：当前页面的父页面，没有时取主界面，再没有时取当前页面
     *
     * @param view 当前页面
     * @return java.lang.String 父页面ID
     */
    public static String getParentPageId(IFormView view) {
        // Lookup order is the explicit parent page, then the main view, then the current page
        // itself as the last fallback.
        String parentPageId = view.getFormShowParameter().getParentPageId();
        if (StringUtils.isNotEmpty(parentPageId)) {
            return parentPageId;
        }
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            return mainView.getPageId();
        }
        return view.getPageId();
    }

    /**
     * 按过滤条件打开日志列表
     *
     * @param view 当前页面
     * @param filter 日志过滤条件
     * @param showType 打开方式
     */
    public static void showLogs(IFormView view, QFilter filter, ShowType showType) {
        // As in simpleListShowParameter, a null filter opens the log list without any condition.
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        ListShowParameter listShowParameter = listShowParameter(RICC_LOG, BOS_LIST, showType, null, filters, null,
                null);
        // 非模态打开时挂在当前页面的父页面下
        if (!ShowType.Modal.equals(showType)) {
            listShowParameter.setParentPageId(getParentPageId(view));
        }
        view.showForm(listShowParameter);
    }

    /**
     * 以查看状态打开一条日志
     *
     * @param logId 日志主键
     * @param view 当前页面
     * @param showType 打开方式
     * @param opType 日志的操作类型，作为自定义参数optype传给日志单据
     */
    public static void showLog(Object logId, IFormView view, ShowType showType, String opType) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(RICC_LOG);
        billShowParameter.setPkId(logId);
        // VIEW status opens the log identified by logId read-only.
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(showType);
        // The log bill reads the operation type from this custom parameter.
        billShowParameter.setCustomParam("optype", opType);
        // 非模态打开时挂在当前页面的父页面下
        if (!ShowType.Modal.equals(showType)) {
            billShowParameter.setParentPageId(getParentPageId(view));
        }
        view.showForm(billShowParameter);
    }

    /**
     * 设置打开方式、自定义参数、标题和动态插件
     */
    private static void setCommonParameter(FormShowParameter showParameter, ShowType showType,
            Map<String, Object> customParams, String caption, String plugin) {
        showParameter.getOpenStyle().setShowType(showType);
        // Null customParams leaves the parameter's existing custom params untouched. An empty
        // caption keeps the form's own title, and an empty plugin adds nothing.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        if (StringUtils.isNotEmpty(plugin)) {
            showParameter.addCustPlugin(plugin);
        }
    }
}
