/*
 * Edits a grid of page-entry parameters, where each row holds a method name, a parameter name and
 * a value, and returns them to the calling page. On new data the rows are rebuilt from the
 * enterParams JSON custom parameter. On OK they are grouped by method name and returned in the
 * same params shape. Method-name edits are checked for duplicates and fill a default name, and
 * name edits are checked for setCustomParam rows. A page-cache flag lets a rejected method-name
 * edit be reverted without wiping the row.
 */
package kd.sys.ricc.formplugin.other;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * description:参数配置项插件<br>
 **/
public class PageEnterParamPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String PARAMS = "params";
    private static final String METHODNAME = "methodname";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String SETAPPID = "setAppId";
    private static final String SETCAPTION = "setCaption";
    private static final String SETCUSTOMPARAM = "setCustomParam";
    private static final String ADDCUSTPLUGIN = "addCustPlugin";
    /**
     * Flag value stored under the PAGECACHEPARAMS key while a rejected method name is being
     * reverted; setLineValue removes it again.
     */
    private static final String UNIQUE = "1";
    private static final String PAGECACHEPARAMS = "cacheParams";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();

        if (BTN_OK.equals(operateKey)) {
            JSONObject obj = new JSONObject();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            Map<String, Map<String, Object>> entryEntityMap = getEntryData(entryEntity);
            // With no rows the parent receives the plain string isEmpty; otherwise it receives a
            // JSON object shaped {params: {method: {name: value}}}.
            if (entryEntityMap.isEmpty()) {
                this.getView().returnDataToParent("isEmpty");
            } else {
                obj.put(PARAMS, entryEntityMap);
                this.getView().returnDataToParent(obj);
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int index = changeData.getRowIndex();
        // 更新方法名称
        if (METHODNAME.equals(key)) {
            // 校验唯一
            boolean methodUnique = checkUnique(METHODNAME, newValue, index);
            if (methodUnique) {
                setLineValue(newValue, index);
            } else {
                getView().showTipNotification(ResManager.loadKDString("该方法只允许存在一条分录行数据，如需编辑，请修改已存在的数据。", "PageEnterParamPlugin_0", "sys-ricc-platform", new Object[0]), 3000);
                // 重新设置该行
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(PARAMS).get(index);
                // 往pageCache存储标记，避免回退方法名称时清空该行的名称和值
                getPageCache().put(PAGECACHEPARAMS, UNIQUE);
                // Reverting restores the previous method name. The flag set just before makes the
                // setLineValue run for this revert keep the row's name and value instead of
                // clearing them.
                getModel().setValue(METHODNAME, oldValue, index);
                getModel().setValue(NAME, dynamicObject.get(NAME), index);
                getModel().setValue(VALUE, dynamicObject.get(VALUE), index);
            }
        } else if (NAME.equals(key)) {
            DynamicObject currentLineData = e.getChangeSet()[0].getDataEntity();
            String methodName = currentLineData.getString(METHODNAME);
            // True when the row belongs to setCustomParam and another row already uses the name.
            // For example, with rows setCustomParam/k1 and setCustomParam/k2, renaming the second
            // row to k1 sends its name back to k2. Rows with other methods are not checked.
            boolean nameIsUnique = SETCUSTOMPARAM.equals(methodName) && !checkUnique(NAME, newValue, index);
            if (nameIsUnique) {
                getView().showTipNotification(ResManager.loadKDString("SetCustomParam方法不允许重复的参数名称。", "PageEnterParamPlugin_1", "sys-ricc-platform", new Object[0]), 3000);
                getModel().setValue(NAME, oldValue, index);
            }
        }
    }

    /**
     * description: 设置默认名称和值<br>
     *
     * @param value
     * @param index
     * @return void
     */
    private void setLineValue(String value, int index) {
        // An empty flag means an ordinary edit, so name and value are cleared before a default is
        // applied; a set flag means a revert, so the row keeps them.
        String unUnique = (String) getPageCache().get(PAGECACHEPARAMS);
        if (StringUtils.isEmpty(unUnique)) {
            getModel().setValue(NAME, null, index);
            getModel().setValue(VALUE, null, index);
        }
        if (StringUtils.isNotEmpty(value)) {
            // setAppId names the row appId, setCaption names it caption, and addCustPlugin gets a
            // numbered name. Any other method, such as setCustomParam, has no case here.
            switch (value) {
                case SETAPPID:
                    getModel().setValue(NAME, "appId", index);
                    break;
                case SETCAPTION:
                    // 名称设为"caption"，值让用户自行填写
                    getModel().setValue(NAME, "caption", index);
                    break;
                case ADDCUSTPLUGIN:
                    // 获取分录信息
                    setCustPluginName(index);
            }
        }
        getPageCache().remove(PAGECACHEPARAMS);
    }

    /**
     * Names the row custPlugin followed by the number of rows holding addCustPlugin across the
     * whole grid. For example, with three such rows the name becomes custPlugin3.
     */
    private void setCustPluginName(int index) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
        int count = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject lineData = (DynamicObject) entryEntity.get(i);
            String methodName = lineData.getString(METHODNAME);
            if (ADDCUSTPLUGIN.equals(methodName)) {
                count++;
            }
        }
        StringBuilder name = new StringBuilder();
        name.append("custPlugin");
        name.append(count);
        this.getModel().setValue(NAME, name.toString(), index);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        // Expected to be a JSON string in the shape click returns,
        // {"params":{method:{name:value}}}; if it is absent or empty, the grid stays empty.
        String params = (String) parameter.getCustomParam("enterParams");
        if (params != null && !params.isEmpty()) {
            Map<String, Map<String, Object>> map =
                    (Map) JSONObject.parseObject(params).getJSONObject(PARAMS);
            setEntryEntity(map);
        }
    }

    /**
     * description: 校验是否有重复参数<br>
     *
     * @param type
     * @param value
     * @return boolean
     */
    private boolean checkUnique(String type, String value, int index) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(PARAMS);
        int size = dynamicObjects.size();
        if (size <= 1) {
            return true;
        }
        boolean flag = false;
        if (METHODNAME.equals(type)) {
            // 目前setAppId和setCaption存在的时候校验唯一
            flag = SETAPPID.equals(value) || SETCAPTION.equals(value);
        } else if (NAME.equals(type)) {
            // 只用校验setCustomParam方法存在的name，不能重复
            flag = StringUtils.isNotEmpty(value);
        }
        if (flag) {
            for (int i = 0; i < size; i++) {
                if (i != index) {
                    // 对比方法名称、设置values方法及其name
                    String lineMethodName = dynamicObjects.get(i).getString(METHODNAME);
                    String currentLineName = dynamicObjects.get(i).getString(NAME);
                    // A clash is another row whose method name equals the value, or a
                    // setCustomParam row whose name equals it. For example, checking setAppId for
                    // row 2 while row 0 already holds setAppId returns false.
                    flag = value.equals(lineMethodName)
                            || SETCUSTOMPARAM.equals(lineMethodName) && currentLineName.equals(value);
                    if (flag) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * description: 将分录数据进行组织 <br>
     *
     * @param dynamicObjects
     * @return java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.lang.Object>>
     */
    private Map<String, Map<String, Object>> getEntryData(DynamicObjectCollection dynamicObjects) {
        // Groups rows by method name into name-to-value maps, and a repeated name under one method
        // keeps the later value. For example, rows (setCustomParam,a,1), (setCustomParam,b,2) and
        // (setAppId,appId,x) give {setCustomParam:{a:1,b:2}, setAppId:{appId:x}}.
        // ConcurrentHashMap refuses null keys and values, so each row needs all three fields
        // filled.
        Map<String, Map<String, Object>> result = new ConcurrentHashMap<>(dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject lineData = (DynamicObject) dynamicObjects.get(i);
            // 存在多次filed重复的情况，需要判断result里对应常量下面是否之前已经存在过该常量了，如果存在，直接put第三个参数
            String methodName = lineData.getString(METHODNAME);
            String name = lineData.getString(NAME);
            String value = lineData.getString(VALUE);
            Map<String, Object> map;
            if (result.get(methodName) == null) {
                map = new ConcurrentHashMap<>(1);
            } else {
                map = result.get(methodName);
            }
            map.put(name, value);
            result.put(methodName, map);
        }
        return result;
    }

    /**
     * description: 新建一个界面时的赋值操作<br>
     *
     * @param map
     * @return void
     */
    private void setEntryEntity(Map<String, Map<String, Object>> map) {
        IDataModel model = this.getModel();
        int index = 0;
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            for (Map.Entry<String, Object> otherentry : tempMap.entrySet()) {
                model.createNewEntryRow(PARAMS);
                String name = otherentry.getKey();
                String value = (String) otherentry.getValue();
                // The method name is written before the name and value, so whatever the
                // method-name change handling does to the row is then overwritten by the stored
                // name and value.
                model.setValue(METHODNAME, key, index);
                model.setValue(NAME, name, index);
                model.setValue(VALUE, value, index++);
            }
        }
    }
}
