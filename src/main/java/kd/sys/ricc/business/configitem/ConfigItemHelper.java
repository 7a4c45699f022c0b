/*
 * Opens the configured page for a package config item and builds preview data for packing.
 * openConfigForm loads a ricc_configitems record and checks that its business app exists. It then
 * builds custom parameters, picks a list or dynamic-form show parameter, and shows it in one of
 * three places: the current view, a modal, or an app view named in the item's page-enter JSON when
 * the user has the new portal. Other entry points open the fast-add-packet and transfer modals,
 * query config items, and derive one-key packing filters and default key fields.
 * generalProvideDataImpl decodes a Base64 gzip JSON payload and matches each preview row to
 * existing records through composite keys joined with "$$$". It then pages the result, and every
 * method is static, sharing only the constant keys.
 */
package kd.sys.ricc.business.configitem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.login.service.NewPortalService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据包设置正式表页面辅助类
 *
 */
public class ConfigItemHelper {

    /** pageEnterParam keys */
    public static final String PAGE_ENTER_PARAM = "pageenterparam";

    /** setCustomParam */
    public static final String SET_CUSTOM_PARAM = "setCustomParam";

    /** 一键打包查询字段 */
    public static final String ONK_KEY_SELECT_FIELDS = "page.basedatafield.number as entitynumber,"
            + "canexportall, exportfilters_tag";

    /** mainOrg */
    public static final String MAIN_ORG = "mainOrg";

    /** numberField */
    public static final String NUMBER_FIELD = "numberField";

    /**
     * Throwing here stops instantiation even through reflection, so the class can only be used
     * through its static methods.
     */
    private ConfigItemHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 打开正式表设置界面
     * @param configItemId 数据包设置正式表id
     * @param view 基础视图接口
     * @param needAddPacketBt 打包按钮展示标识
     * @return void 无
     */
    public static void openConfigFormById(long configItemId, IFormView view, boolean needAddPacketBt) {
        // openConfigForm itself tests the record for null and shows a tip, so no check is made
        // here before passing it on.
        DynamicObject configItem = BusinessDataServiceHelper.loadSingle(configItemId, "ricc_configitems");
        openConfigForm(configItem, view, needAddPacketBt);
    }

    /**
     * 打开正式表设置界面
     * @param configItemNumber 数据包设置正式表编码
     * @param view 基础视图接口
     * @param needAddPacketBt 打包按钮展示标识
     * @return void 无
     */
    public static void openConfigFormByNumber(String configItemNumber, IFormView view, boolean needAddPacketBt) {
        // The query is capped at one primary key, so if several items share this number only the
        // first key returned is opened.
        QFilter qFilter = new QFilter("number", "=", configItemNumber);
        List<Object> configItemId = QueryServiceHelper.queryPrimaryKeys("ricc_configitems",
                qFilter.toArray(), null, 1);
        if (configItemId.isEmpty()) {
            // 未找到配置项时给出提示
            openConfigForm(null, view, needAddPacketBt);
            return;
        }
        // The cast assumes the config item primary key is a long; the id then goes through a
        // second load by id.
        openConfigFormById((Long) configItemId.get(0), view, needAddPacketBt);
    }

    /**
     * 打开正式表设置界面
     * @param configItem 数据包设置正式表dy
     * @param view 基础视图接口
     * @param needAddPacketBt 打包按钮展示标识
     * @return void 无
     */
    public static void openConfigForm(DynamicObject configItem, IFormView view, boolean needAddPacketBt) {

        // With no record nothing is opened; the user only sees the tip.
        if (configItem == null) {
            view.showTipNotification(ResManager.loadKDString(
                    "数据库中找不到勾选的数据，有可能已被别人删除，请刷新试试。",
                    "ConfigItemHelper_0", "sys-ricc-platform", new Object[0]));
            return;
        }
        // 应用id
        String bizAppId = configItem.getString("page.bizappid");

        // Existence is checked first so a dangling app id produces a tip naming that id instead of
        // a cached load of a missing app.
        boolean isExists = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
        if (!isExists) {
            view.showTipNotification(String.format(ResManager.loadKDString(
                    "数据库中找不到应用id=%s信息，请刷新试试。",
                    "ConfigItemHelper_1", "sys-ricc-platform", new Object[0]),
                    bizAppId));
            return;

        }
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");

        // 表单id
        String formId = configItem.getString("page.number");
        // 页面类型
        String pageType = configItem.getString("pagetype");
        // A "custom" page type is replaced by the custompage value, and that replaced value is
        // what decides list versus dynamic form below and is also passed to the page as pageType.
        if ("custom".equals(pageType)) {
            // 自定义页面类型
            pageType = configItem.getString("custompage");
        }
        // 应用id
        String appId = appInfo.getString("number");
        // 编码
        String pageCode = configItem.getString("number");
        // prepareCustomParams returns a new map, so the hiddenbutton and transtips entries added
        // below only reach this show parameter.
        Map<String, Object> customParams = prepareCustomParams(configItem, view, pageType, appId);

        String hiddenButton = configItem.getString("hiddenbuttonfield");

        customParams.put("hiddenbutton", hiddenButton);

        // 列表活动名称为字段名称
        String caption = configItem.getString("name");

        // 打包提示
        String transTips = configItem.getString("transtips");

        customParams.put("transtips", transTips);

        // 列表插件
        String dynamicPlugin = getDynamicPlugin(configItem, needAddPacketBt);

        // The tab page is the default; it becomes Modal only when the new portal is on, an app id
        // is configured, and no view for that app is open.
        ShowType showType = ShowType.MainNewTabPage;

		RequestContext context = RequestContext.get();
		// The new-portal setting is read per current user and account, so the same item can open
		// differently for different users.
		boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(context.getCurrUserId(),
				context.getAccountId());
        boolean isOpenOnOtherApp = false;
        String spAppId = null;
        IFormView spAppView = null;
        // Three outcomes: not new portal or no setAppId keeps the tab page here; app view found
        // opens the form inside it; app view absent falls back to a modal over the current view.
        if (isNewPortal) {
            spAppId = getSpAppId(configItem);
            if (spAppId != null) {
                spAppView = getSpAppView(view, spAppId);
                if (spAppView != null) {
                    isOpenOnOtherApp = true;
                    // The app view is activated and its actions flushed to the client before the
                    // form is built, so the user is switched to that app's page.
                    spAppView.activate();
                    view.sendFormAction(spAppView);
                } else {
                    showType = ShowType.Modal;
                }
            }
        }

        // Only the exact page type bos_dynamicform opens as a form; every other type, including a
        // custompage value, is opened as a list of that type.
        FormShowParameter formShowParameter;
        // 判断展示表单或列表
        if ("bos_dynamicform".equals(pageType)) {
            // 动态表单
            formShowParameter = ShowParameterUtil.formShowParameter(formId, showType, customParams, caption,
                    dynamicPlugin);
        } else {
            formShowParameter = ShowParameterUtil.listShowParameter(formId, pageType, showType, customParams, null,
                    caption, dynamicPlugin);
        }
        // 设置插件顺序
        setPluginOrder(formId, formShowParameter);

        // 处理业务实体应用ID
        setServiceAppId(appId, formShowParameter);

        // isOpenOnOtherApp is true only when spAppView was found, so spAppView is non-null in this
        // branch.
        if (isOpenOnOtherApp) {
            String spAppViewPageId = spAppView.getPageId();
            formShowParameter.setParentPageId(spAppViewPageId);
            // The page id joins the item number and host page id, e.g. item "cfg01" in host page
            // "p9" gives "cfg01p9", so the id depends only on the item and its host page.
            formShowParameter.setPageId(pageCode + spAppViewPageId);
            spAppView.showForm(formShowParameter);
            // The app view's pending actions are sent again after showForm so the newly shown form
            // reaches the client through that view.
            view.sendFormAction(spAppView);
        } else {
            // A modal is parented to the current page itself; a tab page takes the parent chosen
            // by ShowParameterUtil.
            boolean isModal = showType.equals(ShowType.Modal);
            setParentPageId(view, formShowParameter, isModal);

            // Here the page id suffix is the current view's root page id rather than an app view's
            // page id.
            formShowParameter.setPageId(pageCode + view.getFormShowParameter().getRootPageId());

            view.showForm(formShowParameter);
        }
    }

    private static IFormView getSpAppView(IFormView view, String appId) {
        // Returns null when the main page id is empty, which openConfigForm treats as "app view
        // not open".
        IFormView baseview = null;
        String mainPageId = getMainViewPageId(view);
        if (StringUtils.isNotEmpty(mainPageId)) {
            // The app view's page id is expected to be the app id followed by the main page id,
            // e.g. app "x1" and main page "m7" give "x1m7".
            String appPageId = appId + mainPageId;
            baseview = view.getViewNoPlugin(appPageId);
        }
        return baseview;
    }

    private static String getSpAppId(DynamicObject configItem) {
        String spAppId = null;
        // A null or empty pageenterparam means no app redirect, so null is returned.
        String pageEnterParam = configItem.getString(PAGE_ENTER_PARAM);
        if (pageEnterParam != null && !pageEnterParam.isEmpty()) {
            // The JSON is expected to carry a "params" object whose entries are themselves objects
            // keyed by parameter name.
            Map<String, Map<String, Object>> map = (Map) JSONObject.parseObject(pageEnterParam).getJSONObject("params");
            Map<String, Object> appParam = map.get("setAppId");
            if (appParam != null) {
                // Both "appid" and "appId" spellings are accepted; the lower-case key is tried
                // first and the other only when it is empty.
                spAppId = (String) appParam.get("appid");
                if (StringUtils.isEmpty(spAppId)) {
                    spAppId = (String) appParam.get("appId");
                }
            }
        }
        return spAppId;
    }

    /**
     * 获取动态列表插件
     * @param guide 配置项dy
     * @param needAddPacketBt 是否需要打包按钮
     * @return String 动态列表插件
     */
    public static String getDynamicPlugin(DynamicObject guide, boolean needAddPacketBt) {
        // Priority is a custom plugin from pageenterparam first, then the plain list plugin, then
        // the plugin with the packet button.
        String pageEntryParam = guide.getString(PAGE_ENTER_PARAM);

        // customDymaic特殊值处理
        String specialDynamicPlugin = getSpecialDynamicPlugin(pageEntryParam);
        // A non-empty custom plugin wins even when needAddPacketBt is true, so the packet button
        // flag is ignored for such items.
        if (StringUtils.isNotEmpty(specialDynamicPlugin)) {
            return specialDynamicPlugin;
        }
        if (!needAddPacketBt) {
            return "kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin";
        }
        return "kd.bos.ext.imsc.ricc.form.listext.DynamicButtonListPlugin";
    }

    /**
     * 获取CustomDynamic插件
     * @param pageEnterParam 页面进入参数
     * @return String 动态插件
     */
    public static String getSpecialDynamicPlugin(String pageEnterParam) {
        // An empty string rather than null is returned so callers can test the result with
        // isNotEmpty.
        if (StringUtils.isEmpty(pageEnterParam)) {
            return "";
        }
        Map<String, Map<String, Object>> map = (Map) JSON.parseObject(pageEnterParam).getJSONObject("params");
        // Every params entry is walked, but only the riccCustomDynamicPlugin value under
        // setCustomParam is returned; e.g.
        // {"params":{"setCustomParam":{"riccCustomDynamicPlugin":"a.B"}}} yields "a.B".
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            for (Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
                String name = anoentry.getKey();
                Object value = anoentry.getValue();
                if (SET_CUSTOM_PARAM.equals(key) && "riccCustomDynamicPlugin".equals(name)) {
                    // The value is cast to String, so a non-string JSON value there would fail the
                    // cast.
                    return (String) value;
                }
            }
        }
        return "";
    }

    /**
     * 准备自定义参数
     * @param guide 数据包设置单据guide
     * @param view 视图
     * @param pageType 页面类型
     * @param appId appid
     * @return java.util.Map<java.lang.String, java.lang.Object> 自定义参数
     */
    public static Map<String, Object> prepareCustomParams(DynamicObject guide, IFormView view, String pageType,
            String appId) {
        // Every key put here is read by the opened page; openConfigForm adds hiddenbutton and
        // transtips afterwards.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("number", guide.getString("number"));
        DynamicObjectCollection relyItems = guide.getDynamicObjectCollection("relyitementry");
        StringBuilder relyItemName = new StringBuilder();
        // rowIndex is 1-based and advances on every entry row, including rows with no rely item,
        // so the tip names the row's position in the entry.
        int rowIndex = 1;
        for (DynamicObject relyItemRow : relyItems) {
            DynamicObject relyItem = (DynamicObject) relyItemRow.get("relyitem");
            if (relyItem == null) {
                // A missing rely item only raises a tip per row; the page still opens with the
                // remaining names.
                view.showTipNotification(CommonConstant.getRelyItemIsNullTip(guide.getString("name"),
                        rowIndex));
                rowIndex++;
                continue;
            }
            // Names are joined with a trailing comma, e.g. items A and B give "A,B,"; with no rely
            // items the builder stays empty.
            relyItemName.append(relyItem.getLocaleString("name").getLocaleValue()).append(',');
            rowIndex++;
        }
        // The StringBuilder itself is stored, not its string form.
        customParams.put("relyitemname", relyItemName);
        customParams.put("guideName", guide.getString("name"));
        customParams.put("canexportall", guide.getBoolean("canexportall"));
        customParams.put("riccFormId", guide.getString("page.number"));
        customParams.put("pageType", pageType);
        customParams.put("guideId", guide.get("id"));
        customParams.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
        customParams.put("riccModelType", guide.getString("page.modeltype"));
        customParams.put("custParamPage", guide.getString("custparampage"));
        customParams.put("appId", appId);
        customParams.put("checkRightAppId", appId);
        customParams.put("importType", guide.getString("importtype"));
        // The raw pageenterparam value is passed unchanged so the opened page can read its own
        // params.
        customParams.put(PAGE_ENTER_PARAM, guide.get(PAGE_ENTER_PARAM));
        customParams.put("canAddPacket", SysParaUtil.canAddPacket());
        customParams.put("supportAddToPacket", guide.getBoolean("supportaddtopacket"));
        return customParams;
    }

    /**
     * 设置target表单的parentPageId
     * @param currentView 当前页面
     * @param targetShowParameter 目标页面formShowParameter
     * @param isModal 是否模态窗口
     * @return void 无
     */
    public static void setParentPageId(IFormView currentView, FormShowParameter targetShowParameter, boolean isModal) {

        // Modal windows hang off the current page; other show types use the parent page id
        // resolved by ShowParameterUtil.
        String parentPageId = null;
        if (isModal) {
            parentPageId = currentView.getPageId();
        } else {
            parentPageId = ShowParameterUtil.getParentPageId(currentView);
        }
        targetShowParameter.setParentPageId(parentPageId);
    }

    /**
     * 获取当前视图的主视图pageId，如无主视图直接获取当前视图rootPageId
     * @param view 当前视图
     * @return java.lang.String
     */
    public static String getMainViewPageId(IFormView view) {
        // Falls back to the root page id of the view's own show parameter when there is no main
        // view.
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            return mainView.getPageId();
        } else {
            return view.getFormShowParameter().getRootPageId();
        }
    }

    /**
     * 设置插件顺序
     * @param formId 表单id
     * @param formShowParameter 参数
     * @return void 无
     */
    public static void setPluginOrder(String formId, FormShowParameter formShowParameter) {
        // For these two forms the last plugin is moved to the front, e.g. [P1, P2, P3] becomes
        // [P3, P1, P2]; the plugin list must not be empty here.
        if ("plat_quotestrategy".equals(formId) || "plat_quotescheme".equals(formId)) {
            List<Plugin> plugins = formShowParameter.getFormConfig().getPlugins();
            plugins.add(0, plugins.remove(plugins.size() - 1));
        }
    }

    /**
     * 处理业务实体应用ID
     * @param appId 应用id
     * @param formShowParameter 参数
     * @return void 无
     */
    public static void setServiceAppId(String appId, FormShowParameter formShowParameter) {
        String serviceAppId = formShowParameter.getServiceAppId();
        // ServiceAppId is overridden only when the parameter points at ricc or bos and the config
        // item's app is not ricc.
        if (isRootToCurrentApp(serviceAppId)
                && !"ricc".equals(appId)) {
            FormConfig formConfig = null;
            // For a list the bill form's config is read, since the app number belongs to the form
            // shown in the list rather than the list form.
            if (formShowParameter instanceof ListShowParameter) {
                formConfig = FormMetadataCache
                        .getFormConfig(((ListShowParameter) formShowParameter).getBillFormId());
            } else {
                formConfig = formShowParameter.getFormConfig();
            }
            String bizAppNumber = formConfig.getBizAppNumber();
            // 处理ServiceAppID
            formShowParameter.setCustomParam("ServiceAppId", bizAppNumber);

        }
    }

    /**
     * 判断业务应用ID是否为本应用（ricc）或bos
     * @param serviceAppId 业务应用ID
     * @return boolean
     */
    public static boolean isRootToCurrentApp(String serviceAppId) {
        // Exact, case-sensitive match; null returns false.
        return "ricc".equals(serviceAppId) || "bos".equals(serviceAppId);
    }

    /**
     * 打开快速添加数据包界面
     * @param listSelectedRows 选中行
     * @param dataListPageId 当前列表视图页面标识
     * @param customParam 自定义参数
     * @param view 当前视图
     * @param callBackPluginName 回调插件
     * @return void 无
     */
    public static void openAddPacketForm(ListSelectedRowCollection listSelectedRows, String dataListPageId,
            Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Order of puts matters: the current view's custom params are merged after selectedData
        // and can overwrite it, while ServiceAppId, parentPageId and custParam are put last and
        // always win.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        // The selected rows are serialized so the modal can rebuild them from its custom params.
        customParams.put("selectedData", listSelectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_fastaddpacket");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal calls back the named plugin with action id addPacketClose.
        formShowParameter.setCloseCallBack(
                new CloseCallBack(callBackPluginName, "addPacketClose"));
        view.showForm(formShowParameter);
    }

    /**
     * 打开界面数据转换界面
     * @param selectedRows 选中数据行
     * @param dataListPageId 数据列表页id
     * @param customParam 自定义参数
     * @param view 视图
     * @param callBackPluginName 回调插件名称
     * @return void 无
     */
    public static void openAddTransferForm(ListSelectedRowCollection selectedRows, String dataListPageId,
            Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Same parameter layout and key precedence as openAddPacketForm, but it opens
        // ricc_addtansfer and calls back with action id addTransferClose.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        customParams.put("selectedData", selectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtansfer");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(
                new CloseCallBack(callBackPluginName, "addTransferClose"));
        view.showForm(formShowParameter);
    }

    /**
     * 根据id查询配置项
     * @param id 配置id
     * @param packetType 打包类型
     * @return DynamicObject
     */
    public static DynamicObject queryGuideById(Object id, String packetType) {
        // Returns null when packetType is neither CONFIG nor BASEDATA, or when no row matches the
        // id.
        DynamicObject dynamicObject;
        QFilter qFilter = new QFilter("id", "=", id);
        // Config items expose the app as bizappid and the entity as entityid, plus the import and
        // sort settings used when applying packets.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            dynamicObject = QueryServiceHelper.queryOne("ricc_configitems",
                    "id,number,name,page.number as formid,page.modeltype modeltype,pagetype,"
                            + " custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,"
                            + "supportpreview,supportaddtopacket,custparampage,importtype,plugin,"
                            + "relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,"
                            + "isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield",
                    qFilter.toArray());
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            // Basedata items return the app id as bizappid and the app number as appid, so callers
            // must read the field matching the packet type.
            dynamicObject = QueryServiceHelper.queryOne("ricc_basedata_item",
                    "id,number,name,page.number as formid,page.modeltype modeltype,pagetype,"
                            + " custompage, page.bizappid.id bizappid, page.bizappid.number appid,"
                            + " canexcel,importtemplateid,pageenterparam, istransferattach, attachmentfield",
                    qFilter.toArray());
        } else {
            dynamicObject = null;
        }
        return dynamicObject;
    }


    /**
     * 根据编码查询配置项基本信息
     * @param number 配置项编码
     * @param selectField 查询字段
     * @return DynamicObject
     */
    public static DynamicObject queryGuideByNumber(Object number, String selectField) {
        // selectField is passed straight through, so the caller decides which columns and aliases
        // come back.
        QFilter qFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("ricc_configitems", selectField, qFilter.toArray());
    }

    /**
     * 根据配置编码获取一键打包所用的QFilter
     * @param guideNumber 一键打包时的配置项编码
     * @return 一键打包所用的QFilter
     */
    public static QFilter[] getExportAllFiltersByNumber(String guideNumber) {
        // The select fields supply the entitynumber alias and the two export columns that
        // getExportAllFiltersByGuideDy reads.
        DynamicObject config = queryGuideByNumber(guideNumber, ONK_KEY_SELECT_FIELDS);
        return getExportAllFiltersByGuideDy(config);
    }

    /**
     * 根据配置项获取一键打包所用的QFilter
     * @param config  一键打包时的配置项dy
     * @return 一键打包所用的QFilter
     */
    public static QFilter[] getExportAllFiltersByGuideDy(DynamicObject config) {
        // A missing config yields null rather than an exception.
        if (config == null) {
            return null;
        }
        QFilter[] oneKeyFitler = null;
        boolean canExportAll = config.getBoolean("canexportall");
        String entityNumber = config.getString("entitynumber");
        // Items not marked canexportall are rejected with an error naming the entity.
        if (!canExportAll) {
            throw new RiccBizException(String.format(
                    ResManager.loadKDString("实体%s不支持批量打包",
                            "ConfigItemHelper_2", "sys-ricc-platform", new Object[0]),
                    entityNumber));
        }
        // 一键打包筛选条件
        String filterStr = config.getString("exportfilters_tag");
        // An empty exportfilters_tag yields null, so callers get no filter array at all.
        if (!StringUtils.isEmpty(filterStr)) {
            // The stored tag is a serialized CRCondition; its filter condition is built against
            // the entity's metadata into QFilters.
            CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            FilterBuilder fb = new FilterBuilder(
                    EntityMetadataCache.getDataEntityType(entityNumber),
                    crCondition.getFilterCondition());
            // buildFilter must run before getQFilter, which reads the filter it produced.
            fb.buildFilter();
            oneKeyFitler = fb.getQFilter().toArray();
        }
        return oneKeyFitler;
    }

    /**
     * 处理关键字段
     * @param entityNumber 实体编码
     * @param keyFields 关键字段
     * @param itemName 配置项名称
     * @return java.lang.String 处理后的关键字段
     */
    public static String disPoseKeyField(String entityNumber, String keyFields, String itemName) {
        // Input made only of commas counts as empty, e.g. ",,," takes the default path just like
        // null or blank.
        if (StringUtils.isBlank(keyFields) || keyFields.replace(",", "").length() == 0) {
            // Defaults come from a fixed ricc_initconfig record loaded by id.
            DynamicObject initConfig = BusinessDataServiceHelper.loadSingle(1367275628033736704L,
                    "ricc_initconfig");
            String defaultKeyFields = (String) initConfig.get("defaultkeyfields");
            // When the configured default is "id", the key is the primary key and no entity
            // metadata is read.
            if (StringUtils.equals(defaultKeyFields, "id")) {
                keyFields = "id";
            } else {
                QFilter numberFilter = new QFilter("number", "=", entityNumber);
                DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                        numberFilter.toArray());
                String modelType = formMeta.getString("modeltype");
                Map<String, String> numberAndMainOrg = new HashMap<>(2);
                // Only bill and base form models supply a number field; for any other model type
                // the map stays empty and the exception below is thrown.
                if (StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel")) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    numberAndMainOrg = getNumberAndMainOrg(mainEntityType);
                }
                String numberField = numberAndMainOrg.get(NUMBER_FIELD);
                if (StringUtils.isBlank(numberField)) {
                    throw new RiccBizException(String.format(
                            ResManager.loadKDString("配置项%s未设置数据替换规则的唯一值，根据参数设置中同步默认"
                                            + "匹配字段为：编码+创建组织，该配置项未设置编码字段，请修改数据替换规则的唯一值。",
                                    "ConfigItemHelper_3", "sys-ricc-platform", new Object[0]),
                            itemName));
                }
                String mainOrg = numberAndMainOrg.get(MAIN_ORG);
                if (StringUtils.isNotBlank(mainOrg)) {
                    // The result is comma-wrapped, e.g. number field "billno" and main org "org"
                    // give ",billno,org,"; without a main org it is ",billno,".
                    keyFields = ',' + numberField + ',' + mainOrg + ',';
                } else {
                    keyFields = ',' + numberField + ',';
                }
            }
        }
        // A non-empty keyFields argument is returned unchanged.
        return keyFields;
    }

    /**
     * 获取编码字段与主组织
     * @param mainEntityType 数据实体类型
     * @return java.util.Map<java.lang.String, java.lang.String> 编码字段与主组织
     */
    public static Map<String, String> getNumberAndMainOrg(MainEntityType mainEntityType) {
        // The entity type must be a BillEntityType, otherwise the cast throws; mainOrg may be
        // blank, which disPoseKeyField treats as "number field only".
        Map<String, String> numberAndMainOrg = new HashMap<>(2);
        String mainOrg = mainEntityType.getMainOrg();
        numberAndMainOrg.put(MAIN_ORG, mainOrg);
        String numberField = ((BillEntityType) mainEntityType).getBillNo();
        numberAndMainOrg.put(NUMBER_FIELD, numberField);
        return numberAndMainOrg;
    }

    /**
     * JSONObject implements Map, so this failure object can be returned where a Map is expected.
     */
    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", Boolean.FALSE);
        jsonObject.put("errMessage", msg);
        return jsonObject;
    }

    /**
     * 生成预览数据
     * @param params 参数
     * @return java.util.Map<java.lang.String, java.lang.Object> 构造预览数据
     */
    public static Map<String, Object> generalProvideDataImpl(Map<String, Object> params) {
        // The result carries success, dataCount, modifyCount, fieldNames, pageTotal and one page
        // of previewData; on failure it is the fail object instead.
        Map<String, Object> result = new HashMap<>(4);

        StringBuilder errMessage = new StringBuilder(
                ResManager.loadKDString("获取预览数据失败：",
                        "ConfigItemHelper_4", "sys-ricc-platform", new Object[0]));
        String entityNumber = (String) params.get("entityNumber");
        String encodeStr = (String) params.get("custparam");
        //解码
        byte[] decode = Base64.getDecoder().decode(encodeStr);
        //读取
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
        //解压
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String customParam = "";
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, ending the loop.
            while ((len = gzipInputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            customParam = byteArrayOutputStream.toString("UTF-8");
        } catch (IOException e) {
            // A corrupt gzip stream produces a failure result with the exception text appended to
            // the prefix.
            return fail(errMessage.append(e.getMessage()).toString());
        }

        Map<String, Object> customParamMap = JSON.parseObject(customParam, new TypeReference<Map<String, Object>>() {
        }, new Feature[0]);

        // A JSON null or an empty object is reported as missing parameters.
        if (customParamMap == null || customParamMap.isEmpty()) {
            return fail(errMessage.append(ResManager.loadKDString("参数为空。",
                    "ConfigItemHelper_5", "sys-ricc-platform", new Object[0])).toString());
        }
        // previewData and keyFields must both be non-empty; keyFields lists the fields whose
        // values identify a record.
        List<Map<String, Object>> previewData = (List<Map<String, Object>>) customParamMap.get("previewData");
        JSONArray keyFieldSet = (JSONArray) customParamMap.get("keyFields");
        if (CollectionUtils.isEmpty(previewData) || CollectionUtils.isEmpty(keyFieldSet)) {
            return fail(errMessage.append(
                    ResManager.loadKDString("预览数据为空，请检查。",
                    "ConfigItemHelper_6", "sys-ricc-platform", new Object[0])).toString());
        }
        // dataCount counts all incoming rows, before any matching or filtering.
        result.put("dataCount", previewData.size());

        // Each key field is matched on its own with IN, so modifyCount counts existing records
        // whose every key value appears somewhere in the preview data, not just exact row
        // combinations.
        QFilter filterAllData = getCurDataFilter(previewData, keyFieldSet);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                filterAllData.toArray(), null, -1);
        result.put("modifyCount", ids.size());

        // The labels name the four compared columns, whose values appear under the cur and tar
        // prefixes built in setPreViewDataValue.
        Map<String, String> fieldMap = new HashMap<>(4);
        fieldMap.put("first", "id");
        fieldMap.put("second", ResManager.loadKDString("编码",
                "ConfigItemHelper_7", "sys-ricc-platform", new Object[0]));
        fieldMap.put("third", ResManager.loadKDString("名称",
                "ConfigItemHelper_8", "sys-ricc-platform", new Object[0]));
        fieldMap.put("fourth", ResManager.loadKDString("创建组织",
                "ConfigItemHelper_9", "sys-ricc-platform", new Object[0]));

        // pageIndex is 1-based; both values must arrive as Integer, or the cast fails.
        Integer pageIndex = (Integer) params.getOrDefault("pageIndex", 1);
        Integer pageSize = (Integer) params.getOrDefault("pageSize", 1000);

        result.put("fieldNames", JSON.toJSONString(fieldMap));

        // Preview rows and existing records are keyed the same way, so equal composite keys pair a
        // row with its current record.
        Map<String, Map<String, Object>> curDataStrMap = getParameterDataMap(previewData, keyFieldSet);

        QFilter filter = getCurDataFilter(previewData, keyFieldSet);
        // The same IN filter as above loads the full records of the matched entity.
        Map<Object, DynamicObject> loadCurData = BusinessDataServiceHelper
                .loadFromCache(entityNumber, filter.toArray());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, DynamicObject> tarDataStrMap = getCurEnvDataMap(keyFieldSet, loadCurData, properties);

        List<Map<String, Object>> previewResult = setPreViewDataValue(curDataStrMap, tarDataStrMap);

        String filterField = (String) params.getOrDefault("filterfield", "");
        String filterValue = (String) params.getOrDefault("filtervalue", "");
        List<Map<String, Object>> filterResult = previewResult;
        // Filtering happens only when both field and value are given; it keeps rows whose value
        // for that field, as a string, contains filterValue.
        if (StringUtils.isNotBlank(filterField) && StringUtils.isNotBlank(filterValue)) {
            filterResult = previewResult.stream().filter(map -> map.containsKey(filterField))
                    .filter(map -> (map.get(filterField) != null
                            && String.valueOf(map.get(filterField)).contains(filterValue)))
                    .collect(Collectors.toList());
        }
        List<List<Map<String, Object>>> splitBatch = BatchSplitUtil.splitBatch(filterResult, pageSize);
        result.put("pageTotal", splitBatch.size());
        // An out-of-range pageIndex gives an empty page while pageTotal still reports the real
        // page count.
        result.put("previewData", pageIndex >= 1 && pageIndex <= splitBatch.size()
                ? splitBatch.get(pageIndex - 1) : new ArrayList<Map<String, Object>>());
        result.put("success", true);
        return result;
    }

    /**
     * 获取当前环境数据map
     *
     * @param keyFieldSet 关键字段集合
     * @param loadCurData 加载到的当前环境数据
     * @param properties  属性集合
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject> 当前环境数据map
     */
    private static Map<String, DynamicObject> getCurEnvDataMap(JSONArray keyFieldSet,
                                                               Map<Object, DynamicObject> loadCurData,
                                                               DataEntityPropertyCollection properties) {
        Map<String, DynamicObject> tarDataStrMap = new HashMap<>(8);
        // Each existing record is keyed by its key field values in keyFieldSet order, joined with
        // "$$$", e.g. "A01$$$100".
        for (DynamicObject value : loadCurData.values()) {
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldSet) {
                Object keyFieldsValue;
                IDataEntityProperty prop = (IDataEntityProperty) properties.get((String) key);
                // Multilingual fields are keyed by their zh_CN text, basedata fields by their id,
                // and all other fields by the raw value.
                if (prop instanceof MuliLangTextProp) {
                    keyFieldsValue = ((Map<String, Object>) value.get((String) key)).get("zh_CN");
                } else if (prop instanceof BasedataProp) {
                    DynamicObject basedata = (DynamicObject) value.get((String) key);
                    keyFieldsValue = basedata == null ? null : basedata.get("id");
                } else {
                    keyFieldsValue = value.get((String) key);
                }
                tarKey.append(keyFieldsValue).append("$$$");
            }
            // The trailing "$$$" is cut off so the key matches the format built by
            // getParameterDataMap.
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            // Records sharing a composite key overwrite each other, so only one record per key is
            // kept.
            tarDataStrMap.put(tarKey.toString(), value);
        }
        return tarDataStrMap;
    }

    /**
     * 获取数据实体中当前环境数据查询
     *
     * @param previewData 预览界面参数数据
     * @param keyFieldSet 关键字段集合
     * @return kd.bos.orm.query.QFilter 数据实体中当前环境数据查询
     */
    private static QFilter getCurDataFilter(List<Map<String, Object>> previewData, JSONArray keyFieldSet) {
        // The seed condition holds for every row, so each key field's IN condition can be ANDed
        // onto it in turn.
        QFilter filter = new QFilter("1", "!=", -1);
        for (Object key : keyFieldSet) {
            Set<Object> valueSet = new HashSet<>(4);
            for (Map<String, Object> oneData : previewData) {
                // createorg is compared by id, which preview rows carry under createorg_id,
                // matching the basedata id used for existing records.
                if (StringUtils.equals("createorg", (String) key)) {
                    valueSet.add(oneData.get(key + "_" + "id"));
                } else {
                    valueSet.add(oneData.get(key));
                }
            }
            // Duplicate values collapse in the set, so the IN list holds each distinct value once.
            filter.and(new QFilter((String) key, "in", valueSet));
        }
        return filter;
    }

    /**
     * 获取参数数据中当前环境数据Map
     *
     * @param previewData 预览界面参数数据
     * @param keyFieldSet 关键字段集合
     * @return java.util.Map<java.lang.String, java.util.Map<java.lang.String, java.lang.Object>> 参数数据中当前环境数据Map
     */
    private static Map<String, Map<String, Object>> getParameterDataMap(List<Map<String, Object>> previewData,
                                                                        JSONArray keyFieldSet) {
        Map<String, Map<String, Object>> curDataStrMap = new HashMap<>(8);
        for (Map<String, Object> oneData : previewData) {
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldSet) {
                // Key order and the createorg_id rule mirror getCurDataFilter and
                // getCurEnvDataMap; all three must stay in step.
                if (StringUtils.equals("createorg", (String) key)) {
                    tarKey.append(oneData.get(key + "_" + "id")).append("$$$");
                } else {
                    tarKey.append(oneData.get(key)).append("$$$");
                }
            }
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            // Preview rows with the same composite key overwrite earlier ones, so duplicates
            // appear once in the result.
            curDataStrMap.put(tarKey.toString(), oneData);
        }
        return curDataStrMap;
    }

    /**
     * 设置预览数据
     *
     * @param curDataStrMap 参数数据中当前环境数据Map
     * @param tarDataStrMap 当前环境数据Map
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.Object>> 预览数据
     */
    private static List<Map<String, Object>> setPreViewDataValue(Map<String, Map<String, Object>> curDataStrMap,
                                                                 Map<String, DynamicObject> tarDataStrMap) {
        List<Map<String, Object>> previewList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, Object>> entry : curDataStrMap.entrySet()) {
            String keyDataStr = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Map<String, Object> oneData = new HashMap<>(8);
            // Incoming values are copied under cur-prefixed keys; matched current values are added
            // under tar-prefixed keys.
            oneData.put("curfirst", value.get("id"));
            oneData.put("cursecond", value.get("number"));
            oneData.put("curthird", value.get("name"));
            oneData.put("curfourth", value.get("createorg"));
            DynamicObject tarData = tarDataStrMap.get(keyDataStr);
            boolean isExist = Objects.nonNull(tarData);
            // The exist flag is "0" when a current record matches and "1" when it does not.
            oneData.put("exist", isExist ? "0" : "1");
            if (isExist) {
                setTarRowData("first", oneData, tarData.get("id"));
                // Entities without number or name properties show an empty string for that column.
                setTarRowData("second", oneData, tarData.containsProperty("number") ?
                        tarData.get("number") : "");
                setTarRowData("third", oneData, tarData.containsProperty("name") ?
                        tarData.get("name") : "");
                // The current record's organization is shown only when the incoming row has a
                // non-blank createorg.
                if (StringUtils.isNotBlank(value.get("createorg"))) {
                    setTarRowData("fourth", oneData, tarData.get("createorg"));
                }
            }
            previewList.add(oneData);
        }
        return previewList;
    }

    /**
     * 设置当前环境的值
     *
     * @param fieldName 字段名称
     * @param oneData   前台
     * @param value     值
     * @return void
     */
    public static void setTarRowData(String fieldName, Map<String, Object> oneData, Object value) {
        Object actualValue;
        // Locale values are reduced to the current-locale text and basedata to its name; the key
        // gets a "tar" prefix, e.g. "second" becomes "tarsecond".
        if (value instanceof OrmLocaleValue) {
            actualValue = ((OrmLocaleValue) value).getLocaleValue();
        } else if (value instanceof DynamicObject) {
            actualValue = ((DynamicObject) value).getString("name");
        } else {
            actualValue = value;
        }
        oneData.put("tar" + fieldName, actualValue);
    }
}
