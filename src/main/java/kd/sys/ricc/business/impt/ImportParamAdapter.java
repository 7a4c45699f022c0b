/*
 * Builds the FormShowParameter that opens an import page for a form and fills its custom
 * parameters. createFormShowParameter4Import picks a dynamic-form or list parameter and sets the
 * app ids from the form config. setExcelParams adds the import type, key fields, save operation
 * and import plugin read from entity metadata. specialFormParameters applies extra settings parsed
 * from a JSON string. All methods are static, the constructor is private, and no state is shared
 * between calls.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

public class ImportParamAdapter {

    private ImportParamAdapter(){
    }

    private static final Log logger = LogFactory.getLog(ImportParamAdapter.class);

    public static final String IMPORT_OP = "importdata";

    private static final String SETCUSTOMPARAM = "setCustomParam";
    private static final String SETAPPID = "setAppId";
    private static final String SETCAPTION = "setCaption";
    private static final String ADDCUSTPLUGIN = "addCustPlugin";


    /**
     * Only the exact pageType "bos_dynamicform" produces a plain form parameter. Any other value
     * is passed to ShowParameterUtil as the list page type.
     */
    public static FormShowParameter createFormShowParameter4Import(String formId, String pageType){
        FormShowParameter showParameter;
        if ("bos_dynamicform".equals(pageType)) {
            // 动态表单使用
            showParameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null);
        }else {
            showParameter = ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage, null, null, "", "");
        }

        // The form config's business app number becomes the appId and is also stored under
        // CheckRightAppId and appId. ServiceAppId is read from the parameter as ShowParameterUtil
        // built it.
        FormConfig formConfig = getFormConfig(formId, showParameter);
        String bizAppNumber = formConfig.getBizAppNumber();
        String serviceAppId = showParameter.getServiceAppId();
        logger.info(String.format("createFormShowParameter4Import serviceAppId:%1$s,appid:%2$s", serviceAppId, formConfig.getAppId()));
        // 设置当前操作应用
        showParameter.setAppId(bizAppNumber);
        showParameter.setCustomParam("ServiceAppId", serviceAppId);
        showParameter.setCustomParam("CheckRightAppId", bizAppNumber);
        showParameter.setCustomParam("BillFormId", formId);
        showParameter.setCustomParam("appId", bizAppNumber);
        // The parameter is built with MainNewTabPage and then switched to NonModal here.
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);

        return showParameter;
    }

    /**
     * With a null excelParams the defaults are overridenew, ",id," and "true". With a map, an
     * empty dataimporttype falls back to overridenew, while keyfields and isoverrideentry are
     * copied as-is, even when absent.
     */
    public static void setExcelParams(String formId,FormShowParameter showParameter,Map<String, String> excelParams){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        String entityDisplayName = entityType.getDisplayName().getLocaleValue();
        String entityName =  entityType.getName();
        // The entity's save operation name is used for both OpSave and OperateKey.
        String saveOp = EntityMetadataCache.getDataEntityOperations(entityName).getSave();
        String importPlugin = getImportPlugin(entityName);
        if(excelParams!=null){
            String importType = excelParams.get("dataimporttype");

            if(StringUtils.isEmpty(importType)){
                showParameter.setCustomParam("Type", "overridenew");
            }else{
                showParameter.setCustomParam("Type", importType);
            }

            String keyFields = excelParams.get("keyfields");
            showParameter.setCustomParam("KeyFields",keyFields);

            String isOverrideEntry = excelParams.get("isoverrideentry");
            showParameter.setCustomParam("OverrideEntry",isOverrideEntry);
        }else{
            showParameter.setCustomParam("Type", "overridenew");
            showParameter.setCustomParam("KeyFields", ",id,");
            showParameter.setCustomParam("OverrideEntry", "true");
        }




        showParameter.setCustomParam("OpSave",saveOp);
        showParameter.setCustomParam("ImportPlugin", importPlugin);
        showParameter.setCustomParam("SetNULL", "true");
        showParameter.setCustomParam("OperateKey", saveOp);
        showParameter.setCustomParam("ListName", entityDisplayName);
    }

    /**
     * A list parameter is looked up by its bill form id, any other parameter by formId.
     */
    private static FormConfig getFormConfig(String formId,FormShowParameter showParameter){
        FormConfig formConfig = null;
        if (showParameter instanceof ListShowParameter) {
            formConfig = FormMetadataCache.getListFormConfig(((ListShowParameter) showParameter).getBillFormId());
        } else {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    /**
     * Expects JSON such as {"params":{"setCaption":{"x":"Title"}}}, where each outer key picks a
     * setter and each inner entry gives a name and a value. Only setCustomParam uses the name, so
     * several entries under setCaption leave the last one applied. Unknown keys are ignored, and a
     * non-string value throws ClassCastException at the String cast.
     */
    public static void specialFormParameters(String pageEnterParam,FormShowParameter formShowParameter) {

        if(StringUtils.isEmpty(pageEnterParam)){
            return;
        }

        // The raw Map cast lets the fastjson object be walked as nested maps.
        Map<String, Map<String, Object>> map = (Map)JSONObject.parseObject(pageEnterParam).getJSONObject("params");

        for(Map.Entry<String, Map<String, Object>> entry : map.entrySet()){
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();

            for(Map.Entry<String, Object> anoentry : tempMap.entrySet()){
                String name = anoentry.getKey();
                String value = (String)anoentry.getValue();

                switch(key){
                case SETCUSTOMPARAM:
                    formShowParameter.setCustomParam(name, value);
                    break;
                case SETAPPID:
                    formShowParameter.setAppId(value);
                    break;
                case SETCAPTION:
                    formShowParameter.setCaption(value);
                    break;
                case ADDCUSTPLUGIN:
                    formShowParameter.addCustPlugin(value);
                    break;
                default:
                }

            }
        }
    }

    /**
     * Returns the ClassName of the first plugin whose Enabled is Boolean.TRUE in the importdata
     * operation's parameter. It returns an empty string when there is no parameter, no plugins
     * list, or no enabled plugin. For example,
     * [{Enabled:false,ClassName:A},{Enabled:true,ClassName:B}] gives "B". A string "true" does not
     * match.
     */
    private static String getImportPlugin(String entityName) {
        String importPlugin = "";
        Map<String, Object> importOpMap = EntityMetadataCache.getDataEntityOperate(entityName, IMPORT_OP);
        LinkedHashMap<String, Object> opParam = (LinkedHashMap)importOpMap.get("parameter");
        if (opParam != null) {
            ArrayList<LinkedHashMap<String, Object>> plugins = (ArrayList)opParam.get("plugins");
            if (plugins != null) {
                int size = plugins.size();
                if (size > 0) {
                    for(int i = 0; i < size; ++i) {
                        Map<String, Object> p = plugins.get(i);
                        if (Boolean.TRUE.equals(p.get("Enabled"))) {
                            // String.valueOf turns a missing ClassName into the text "null".
                            importPlugin = String.valueOf(p.get("ClassName"));
                            break;
                        }
                    }

                }
            }
        }
        return importPlugin;
    }
}
