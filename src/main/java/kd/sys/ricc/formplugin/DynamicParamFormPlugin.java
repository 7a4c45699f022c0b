/*
 * Selection dialog that lists rows passed in by its caller and sends one chosen row back. On
 * creation, each map in the fieldVals parameter becomes an entry row storing the map as JSON, and
 * a row whose value for selectedfield matches selectedval is preselected. On the OK click, the
 * first selected row's JSON is parsed and copied into a new dynamic object whose text properties
 * are the ids from the fields parameter; that object is returned to the parent and the dialog
 * closes.
 */
package kd.sys.ricc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 动态参数选择（ricc_dynamic_param）：列出传入的字段值（fields：字段id、名称；fieldVals：每行的字段值），返回选中的一行
 */
public class DynamicParamFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    /**
     * 分录中一行的字段值（JSON）
     */
    private static final String FIELD_VALS = "fieldvals";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tips label is set only for a non-empty tips parameter.
        String tips = this.getView().getFormShowParameter().getCustomParam("tips");
        if (StringUtils.isNotEmpty(tips)) {
            Label tipsLabel = this.getControl("tips");
            tipsLabel.setText(tips);
        }
        List<Map<String, Object>> fieldVals = this.getView().getFormShowParameter().getCustomParam("fieldVals");
        String selectedField = this.getView().getFormShowParameter().getCustomParam("selectedfield");
        Object selectedVal = this.getView().getFormShowParameter().getCustomParam("selectedval");
        IDataModel model = this.getModel();
        for (Map<String, Object> rowVals : fieldVals) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue(FIELD_VALS, JSON.toJSONString(rowVals), row);
            // 默认选中当前值所在的行
            if (selectedField != null && selectedVal != null && selectedVal.toString().equals(String.valueOf(rowVals.get(selectedField)))) {
                // Reached when the selected value's text equals String.valueOf of the row's value,
                // so a selected 5 matches a row holding 5 or "5".
                EntryGrid grid = this.getControl(ENTRY);
                grid.selectRows(new int[] {row});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any control other than OK are ignored.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        EntryGrid grid = this.getControl(ENTRY);
        int[] selectRows = grid.getSelectRows();
        // Without a selection the dialog stays open and shows a tip.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DynamicParamFormPlugin_0", "sys-ricc-platform"));
            return;
        }
        // Only the first selected row is returned, even if several are selected.
        JSONObject rowVals = JSON.parseObject((String) this.getModel().getValue(FIELD_VALS, selectRows[0]));
        // 返回值为以传入字段为属性的数据
        DynamicObjectType type = new DynamicObjectType("ricc_dynamic_param", "ricc_dynamic_param");
        // The type is built from the fields parameter, so the returned object holds only those
        // ids; other keys in the row JSON are dropped and an id missing from the row gets null.
        List<Map<String, Object>> fields = this.getView().getFormShowParameter().getCustomParam("fields");
        for (Map<String, Object> field : fields) {
            String fieldId = (String) field.get("id");
            type.addProperty(new DynamicProperty(fieldId, fieldId, "text"));
        }
        DynamicObject returnData = new DynamicObject(type);
        // All properties are added in the loop above before the object is created, because the
        // object is built on the finished type.
        for (Map<String, Object> field : fields) {
            String fieldId = (String) field.get("id");
            returnData.set(fieldId, rowVals.get(fieldId));
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
