/*
 * Base form plugin for picking a data center on a remote environment given by URL; subclasses
 * supply the keys of the account ID, account name, URL and data-center fields. After load and on
 * each URL change, the environment's data-center list is fetched through ApiUtil into the combo,
 * each ID's name is cached in the page cache, and the current account ID is preselected. Clicking
 * the account ID field opens a modal list of the same data centers, and the choice is written back
 * in closedCallBack. Choosing in the combo copies the ID and the cached name into the account
 * fields.
 */
package kd.sys.ricc.formplugin.setting.account;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据中心相关操作插件 <br>
 **/
public abstract class DataCenterFormPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(DataCenterFormPlugin.class);

    /**
     * Page-cache key set to 1 just before the combo is preselected, so the change that the
     * preselection raises leaves the account name alone; propertyChanged then resets it to 0.
     */
    public static final String FL_DATA_CENTER = "fl_data_center";

    public abstract String getAccountIdField();

    public abstract String getAccountNameField();

    public abstract String getEnvUrlField();

    public abstract String getDataCenterField();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(getAccountIdField(), "datacenter");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String envUrl = (String) this.getView().getModel().getValue(getEnvUrlField());
        // 获取所有的数据中心ID和名称
        fillComboListByDc(envUrl);
        // Preselecting the combo while filling it writes to the model, so the form is marked
        // unchanged again to keep a freshly loaded record from looking edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // 连接账套列表点击
        if (getAccountIdField().equals(controlKey)) {
            String url = (String) this.getView().getModel().getValue(getEnvUrlField());
            if (StringUtils.isBlank(url)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址。", "DataCenterFormPlugin_0", "sys-ricc-platform", new Object[0]));
                return;
            }
            // The loading mask is hidden after the try block, once the list form is opened or the
            // connection error is shown.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在连接目标环境获取数据中心。。。", "DataCenterFormPlugin_1", "sys-ricc-platform", new Object[0])));
            try {

                Map<String, Object> customParams = getShowDcListCustParams(url, (String) this.getModel().getValue(getAccountIdField()));

                FormShowParameter parameter = ShowParameterUtil.formShowParameter("ricc_dynamic_param", ShowType.Modal,customParams, ResManager.loadKDString("数据中心列表", "DataCenterFormPlugin_2", "sys-ricc-platform", new Object[0]),null);
                // The list form's result comes back to closedCallBack under this action ID.
                parameter.setCloseCallBack(new CloseCallBack(this, "accountIdCloseCallBack"));
                this.getView().showForm(parameter);
            } catch (RiccBizException e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("连接失败,请检查连接信息是否正确： %s", "DataCenterFormPlugin_3", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
                logger.error(CommonUtil.getExceptionDetailInfo(e));
            }
            this.getView().hideLoading();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("accountIdCloseCallBack".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                // The returned row carries accountId and accountName, matching the field IDs
                // passed to the list form in getShowDcListCustParams; a null result changes
                // nothing.
                DynamicObject dyo = (DynamicObject) evt.getReturnData();
                this.getModel().setValue(getAccountIdField(), dyo.get("accountId"));
                this.getModel().setValue(getAccountNameField(), dyo.get("accountName"));
            }
        }
    }

    /**
     * description: 获取显示数据中心列表的参数<br>
     *
     * @param url
     * @param accountVal
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> getShowDcListCustParams(String url,String accountVal) {

        // fields defines two columns by id and caption, and fieldVals holds one
        // accountId/accountName row per data center. tips shows the URL, while selectedval and
        // selectedfield mark the current account ID as selected.
        Map<String, Object> customParams = new HashMap<>(8);
        List<Map<String, String>> fieldList = new ArrayList<>();
        Map<String, String> accountKvParam = new HashMap<>(2);
        accountKvParam.put("id", "accountId");
        accountKvParam.put("name", ResManager.loadKDString("账套ID", "DataCenterFormPlugin_4", "sys-ricc-platform", new Object[0]));
        fieldList.add(accountKvParam);
        Map<String, String> accountNameKvParam = new HashMap<>();
        accountNameKvParam.put("id", "accountName");
        accountNameKvParam.put("name", ResManager.loadKDString("账套名称", "DataCenterFormPlugin_5", "sys-ricc-platform", new Object[0]));
        fieldList.add(accountNameKvParam);

        customParams.put("fields", fieldList);

        // 获取对端账套信息
        List<JSONObject> accountList = ApiUtil.getDestDataCenterList(url);
        // A RiccBizException thrown by the fetch above propagates to click, which shows and logs
        // it.
        List<Map<Object, Object>> fieldValList = new ArrayList<>(accountList.size());
        for (JSONObject oneCenter : accountList) {
            Map<Object, Object> map = new HashMap<>(accountList.size());
            map.put("accountId", oneCenter.getString("accountId"));
            map.put("accountName", oneCenter.getString("accountName"));

            fieldValList.add(map);
        }

        customParams.put("fieldVals", fieldValList);

        String tips = String.format(ResManager.loadKDString("环境数据中心信息 %s", "DataCenterFormPlugin_6", "sys-ricc-platform", new Object[0]), url);

        customParams.put("tips",tips);
        customParams.put("selectedval",accountVal);
        customParams.put("selectedfield","accountId");

        return customParams;
    }


    /**
     * 根据数据中心地址填充数据中心下拉列表
     *
     * @param url
     */
    private void fillComboListByDc(String url) {
        // An empty URL leaves the combo and its current items untouched.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        ComboEdit comboEdit = this.getView().getControl(getDataCenterField());
        List<JSONObject> accountList;
        try {
            accountList = ApiUtil.getDestDataCenterList(url);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getLocalizedMessage());
            // When the fetch fails, the error is shown, the combo is emptied and no account is
            // preselected.
            comboEdit.setComboItems(Collections.EMPTY_LIST);
            return;
        }

        List<ComboItem> items = new ArrayList<>(accountList.size());
        for (JSONObject oneCenter : accountList) {
            ComboItem comboItem = new ComboItem();
            String oneAccountId = oneCenter.getString("accountId");
            String oneAccountName = oneCenter.getString("accountName");
            // For example, accountId 100 named Prod gives an item with id and value 100 and the
            // caption Prod(100).
            comboItem.setId(oneAccountId);
            // 这里最好设置为id value相同 否则下次设置时值无效
            comboItem.setValue(oneAccountId);
            comboItem.setCaption(new LocaleString(oneAccountName + "(" + oneAccountId + ")"));
            items.add(comboItem);
            // The ID-to-name pairs are cached so that propertyChanged can look up the account name
            // when the combo changes.
            getPageCache().put(oneAccountId, oneAccountName);
        }

        String accountId = (String) this.getModel().getValue(getAccountIdField());
        // 切换选择不为空的值，会走propertyChange方法，导致问题发生，需要设置一个页面缓存，区分是否是初次加载
        getPageCache().put(FL_DATA_CENTER, "1");
        // 数据中心list填充完成后，默认选中的数据中心为账套ID
        this.getView().getModel().setValue(getDataCenterField(), accountId);

        comboEdit.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        // Null-safe string form of the new value, used by both the URL and the data-center
        // branches.
        String newValue = newValueObj == null ? null : newValueObj.toString();

        if (getEnvUrlField().equals(fieldKey)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载数据中心，请稍后。。。", "DataCenterFormPlugin_8", "sys-ricc-platform", new Object[0])));
            fillComboListByDc(newValue);
            this.getView().hideLoading();
        }

        if (getDataCenterField().equals(fieldKey)) {
            // 账套ID为当前选中的数据中心ID
            this.getView().getModel().setValue(getAccountIdField(), newValue);
            // On a user choice the account name is read from the page cache filled by
            // fillComboListByDc, and it is null if the ID was never cached. During preselection
            // the flag is 1, so the name is kept and the flag drops to 0.
            String flDataCenter = getPageCache().get(FL_DATA_CENTER);
            if (!"1".equals(flDataCenter)) {
                this.getView().getModel().setValue(getAccountNameField(), getPageCache().get(newValue));
            } else {
                getPageCache().put(FL_DATA_CENTER, "0");
            }
        }
        // 是否受控变更
        if ("controlled".equals(fieldKey)) {
            // The value is unboxed from the change set, so the controlled field is expected to
            // hold a Boolean; unchecking it clears authorizeduser.
            boolean newControlled = (boolean) newValueObj;
            // 如果该值被取消，需要清空值。
            if (!newControlled) {
                this.getModel().setValue("authorizeduser", null);
            }
        }
    }
}
