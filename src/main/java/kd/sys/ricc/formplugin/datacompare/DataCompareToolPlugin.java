/*
 * Drives a form that compares one business record in the current data center with the matching
 * record in a chosen target data center. The user picks an entity, a unique key type and a key
 * value. For id or number keys the value can also be picked from a modal lookup list, whose
 * selection comes back through closedCallBack. When the query operation finishes, afterDoOperation
 * fetches the target record through an API call, loads the local record with a filter, and opens a
 * modal diff form holding both. getFormParams rereads the form fields on every call, so the source
 * and target lookups see the same values.
 */
package kd.sys.ricc.formplugin.datacompare;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

public class DataCompareToolPlugin extends AbstractFormPlugin {

    private static final String QUERY = "query";

    private static final String ENTITY_TYPE = "billNumber";

    private static final String UNIQUE_KEY_TYPE = "uniquekeytype";
    private static final String UNIQUE_KEY_VALUE = "uniquekeyvalue";

    /**
     * Key of the id-type field, which is visible only while the unique key type is id.
     */
    private static final String IDTYPE = "idtype";



    /**
     * Action id that links the lookup list's close event back to closedCallBack.
     */
    private static final String CALL_BACK_ID = "F7listCallBack";



    /**
     * When the key type is id and the id-type field holds this value, getFormParams adds idtype
     * "0" and the local lookup parses the key value as a numeric id.
     */
    private static final String ID_TYPE_VALUE = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the key value field opens the lookup list, so it needs a click listener.
        addClickListeners(UNIQUE_KEY_VALUE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //进去界面的时候先隐藏id类型的F7,只有在唯一键类型为id的时候才会显示
        this.getView().setVisible(Boolean.FALSE,IDTYPE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Lets TransferUtil preset fields on the new form; the query later reads targetdatacenter
        // and targetdatacenteruser.
        TransferUtil.setDefaultCenterAndUser(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //当唯一键类型修改后，需要清空已选择的唯一值
        String key = e.getProperty().getName();
        if(UNIQUE_KEY_TYPE.equals(key)){
            // A value picked under one key type, such as a primary key, would not match under
            // another, so it is cleared first.
            this.getModel().setValue(UNIQUE_KEY_VALUE,null);
            String uniqueKeyType = (String)this.getModel().getValue(UNIQUE_KEY_TYPE);
            // The match ignores case, so "ID" also shows the id-type field.
            if ("id".equalsIgnoreCase(uniqueKeyType)) {
                //当前的唯一键类型为id则显示id类型
                this.getView().setVisible(Boolean.TRUE,IDTYPE);
            }else {
                this.getView().setVisible(Boolean.FALSE,IDTYPE);

            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if(UNIQUE_KEY_VALUE.equals(controlKey)){
            // The chosen entity supplies the number of the list to open, so nothing can be picked
            // without it.
            DynamicObject selectDynamicObject = (DynamicObject)this.getModel().getValue("entitynumber");
            if(selectDynamicObject == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体类型","DataCompareToolPlugin_0","sys-ricc-platform"));
                return;
            }
            String uniqueKeyType = (String) this.getModel().getValue(UNIQUE_KEY_TYPE);
            if(StringUtils.isEmpty(uniqueKeyType)){
                this.getView().showTipNotification(ResManager.loadKDString("请确定唯一键类型","DataCompareToolPlugin_1","sys-ricc-platform"));
                return;
            }

            // List rows expose only a primary key and a number, so only these two key types can be
            // picked; any other type must be typed in.
            if( ! ("id".equalsIgnoreCase(uniqueKeyType) || "number".equalsIgnoreCase(uniqueKeyType))){
                this.getView().showTipNotification(ResManager.loadKDString("请手动输入唯一键值！只有唯一键类型为id或者number时，才能选择唯一键值，否则只能手动输入。",
                        "DataCompareToolPlugin_2","sys-ricc-platform"));
                return;
            }

            String entityNumber = selectDynamicObject.getString("number");
            ListShowParameter parameter = ShowParameterUtil.simpleListShowParameter(entityNumber, ShowType.Modal,null);
            // Single-select lookup, so closedCallBack reads only the first selected row.
            parameter.setLookUp(true);
            parameter.setMultiSelect(false);
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            parameter.getOpenStyle().setInlineStyleCss(style);
            parameter.setCloseCallBack(new CloseCallBack(this,CALL_BACK_ID));
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if(CALL_BACK_ID.equals(actionId)){
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            // The return data is null when the list closes without a selection, and the field is
            // then left unchanged.
            if(selectedRows == null){
                return;
            }
            String uniqueKeyType = this.getModel().getValue(UNIQUE_KEY_TYPE).toString();
            if("id".equalsIgnoreCase(uniqueKeyType)){
                // An id key takes the row's primary key and a number key takes the row's number;
                // other key types leave the value untouched.
                this.getModel().setValue(UNIQUE_KEY_VALUE,selectedRows.get(0).getPrimaryKeyValue());
            } else if ("number".equalsIgnoreCase(uniqueKeyType)) {
                this.getModel().setValue(UNIQUE_KEY_VALUE,selectedRows.get(0).getNumber());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(QUERY.equals(operateKey)){
            DynamicObject desAccountObj = (DynamicObject)this.getModel().getValue("targetdatacenter");
            // The target data center's primary key is cast to Long and unboxed for the login
            // parameter call.
            long destAccountPk = (Long) desAccountObj.getPkValue();
            String targetCenterUser = (String)this.getModel().getValue("targetdatacenteruser");

            Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
            // An empty map means no login could be built for the chosen center, so the remote call
            // is skipped.
            if(loginParams.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("目标数据中心错误，请选择正确的目标数据中心。",
                        "DataCompareToolPlugin_3","sys-ricc-platform"));
                return;
            }

            // The target is fetched first; null means an error has already been shown.
            DynamicObject targetData = getTargetDestAccountData(loginParams);
            if(targetData == null){
                return;
            }

            Map<String, Object> formParams = getFormParams();

            DynamicObject srcData = getSrcDestAccountData();
            if(srcData == null){
                //提示当前环境不存在该单据
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前环境中的实体类型%1$s不存在%2$s为%3$s的数据，请检查后重新填写。",
                        "DataCompareToolPlugin_4","sys-ricc-platform"),
                        formParams.get("billNumber"),formParams.get("uniquekeytype"),formParams.get("uniquekeyvalue")));
                return;
            }

            // The diff form receives the entity number and both records under these three keys.
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("entity",formParams.get("billNumber"));
            customParams.put("srcData",srcData);
            customParams.put("targetData",targetData);

            showDiff(customParams);

        }
    }

    private DynamicObject getTargetDestAccountData(Map<String, Object> loginParams) {
        Map<String, Object> formParams = getFormParams();

        // The response is JSON text that is parsed into a CustomApiResult carrying a status, a
        // message and the data.
        String response = ApiUtil.getDestAccountData(formParams, loginParams, "biz");
        CustomApiResult apiResult = JSON.parseObject(response, CustomApiResult.class);
        if(!apiResult.isStatus()){
            this.getView().showErrorNotification(apiResult.getMessage());
            return null;
        }

        // The data is the serialized record; null means the target has no record matching the key.
        String responseData = (String)apiResult.getData();
        if(responseData == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("目标数据中心中的实体类型%1$s不存在%2$s为%3$s的数据，请检查后重新填写。",
                    "DataCompareToolPlugin_5","sys-ricc-platform"),
                    formParams.get("billNumber"),formParams.get("uniquekeytype"),formParams.get("uniquekeyvalue")));
            return null;
        }

        // The string is deserialized with the local metadata of the same entity, and the first
        // element of the resulting array is used.
        DynamicObjectType dtType = EntityMetadataCache.getDataEntityType((String)formParams.get("billNumber"));
        DynamicObject targetData = (DynamicObject) DynamicObjectSerializeUtil.deserialize(responseData,dtType)[0];
        return targetData;
    }


    private DynamicObject getSrcDestAccountData() {
        Map<String, Object> params = getFormParams();
        String idType = (String) params.get("idtype");
        String value = (String) params.get("uniquekeyvalue");
        QFilter qFilter;
        // idtype is present only for an id key with id type "0", so the value is parsed as a Long,
        // for example "1001" becomes 1001L. In every other case the filter uses the field named by
        // the key type and compares the raw string, for example number = "A001".
        if (ID_TYPE_VALUE.equals(idType)) {
            qFilter = new QFilter("id","=",Long.valueOf(value));
        }else {
            qFilter = new QFilter(params.get("uniquekeytype").toString(),"=",value);
        }
        // The caller treats a null result as no matching local record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(params.get("billNumber").toString(), qFilter.toArray());

        return dynamicObject;
    }

    private Map<String, Object> getFormParams() {
        IDataModel model = this.getModel();
        DynamicObject selectDynamicObject = (DynamicObject)model.getValue("entitynumber");
        String entityNumber = selectDynamicObject.getString("number");

        String uniqueKeyType = model.getValue(UNIQUE_KEY_TYPE).toString();
        String uniqueKeyValue = model.getValue(UNIQUE_KEY_VALUE).toString();

        String idType = (String) model.getValue(IDTYPE);

        // The map holds at most four entries: idtype, billNumber, the key type and the key value.
        Map<String,Object> res = new HashMap<>(4);
        //处理唯一键值为内码的情况
        if("id".equalsIgnoreCase(uniqueKeyType) && ID_TYPE_VALUE.equals(idType)){
            res.put("idtype","0");
        }
        res.put("billNumber",entityNumber);
        res.put(UNIQUE_KEY_TYPE,uniqueKeyType);
        res.put(UNIQUE_KEY_VALUE,uniqueKeyValue);
        return res;
    }

    private void showDiff(Map<String, Object> customParams) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) customParams.get("entity"));
        // The caption is the localized title, with "——" and the entity's display name appended
        // when that name is not empty.
        StringBuilder caption = new StringBuilder(ResManager.loadKDString("数据差异对比", "DataCompareToolPlugin_6", "sys-ricc-platform"));
        String formName = dataEntityType.getDisplayName().toString();
        if(StringUtils.isNotEmpty(formName)){
            caption.append("——");
            caption.append(formName);
        }

        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_diff_data_compare", ShowType.Modal,
                customParams,caption.toString(),null);
        // Setting the parent page id opens the diff form as a child of this page.
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }
}
