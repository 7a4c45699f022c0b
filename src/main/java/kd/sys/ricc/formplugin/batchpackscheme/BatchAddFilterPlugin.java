/*
 * Dialog for adding one filter to several packing-scheme items at once. On creation it offers as
 * combo choices the distinct entity numbers of the config items whose ids arrive in itemIdList,
 * and preselects the first. Clicking the filter field opens the condition editor for the chosen
 * entity; its closed callback stores the readable description and the condition JSON in two
 * fields. OK parses that JSON and returns the entity number with the condition's filter; changing
 * the entity clears both fields so a stale condition can't be returned.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.OpenFilterFormUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 打包方案批量添加过滤条件：选择方案分录中配置项的一个实体，按其字段设置过滤条件，
 * 确定后返回实体标识（entityNumber）和过滤条件（filterCondition）
 */
public class BatchAddFilterPlugin extends AbstractFormPlugin {

    private static final String ENTITY_NUMBER = "entitynumber";

    private static final String FILTER_CONDITION = "filtercondition";

    /**
     * Holds the condition JSON from the editor, while FILTER_CONDITION shows its readable
     * description; OK and the editor both read only this one.
     */
    private static final String FILTER_CONDITION_TAG = "filtercondition_tag";

    private static final String BTN_OK = "btnok";

    /**
     * Action id that ties the editor's closed callback to this request.
     */
    private static final String FILTER_EDIT_ACTION = "filtereditaction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(FILTER_CONDITION, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 分录中配置项的实体作为可选实体
        String itemIdList = this.getView().getFormShowParameter().getCustomParam("itemIdList");
        // A missing or empty parameter becomes an empty id list.
        List<Object> itemIds = StringUtils.isEmpty(itemIdList) ? new ArrayList<>() : JSON.parseArray(itemIdList);
        // The linked set drops entities shared by several items while keeping query order, so the
        // first item's entity becomes the default.
        Set<String> entityNumbers = new LinkedHashSet<>();
        for (DynamicObject item : QueryServiceHelper.query("ricc_configitems", "id,page.basedatafield.number entity",
                new QFilter("id", "in", itemIds).toArray())) {
            // Items with no base-data entity are skipped.
            if (StringUtils.isNotEmpty(item.getString("entity"))) {
                entityNumbers.add(item.getString("entity"));
            }
        }
        List<ComboItem> comboItems = new ArrayList<>(entityNumbers.size());
        for (String entityNumber : entityNumbers) {
            // The entity number serves as both label and value.
            comboItems.add(new ComboItem(new LocaleString(entityNumber), entityNumber));
        }
        ComboEdit entityEdit = this.getControl(ENTITY_NUMBER);
        entityEdit.setComboItems(comboItems);
        if (!entityNumbers.isEmpty()) {
            // With no entities nothing is selected, and every click then stops at the
            // choose-an-entity tip.
            this.getModel().setValue(ENTITY_NUMBER, entityNumbers.iterator().next());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (ENTITY_NUMBER.equals(e.getProperty().getName())) {
            // 更换实体后原过滤条件不再适用
            this.getModel().setValue(FILTER_CONDITION, null);
            // The tag is cleared too, because OK reads the condition from the tag, not from the
            // description.
            this.getModel().setValue(FILTER_CONDITION_TAG, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The entity check runs for both clickable controls, so neither the editor nor OK proceeds
        // without an entity.
        String entityNumber = (String) this.getModel().getValue(ENTITY_NUMBER);
        if (StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体", "BatchAddFilterPlugin_0",
                    "sys-ricc-platform", new Object[0]));
            return;
        }
        if (FILTER_CONDITION.equals(key)) {
            // The editor gets the entity's property tree as JSON plus the current tag, so an
            // existing condition reopens for editing.
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(MetadataServiceHelper.getDataEntityType(entityNumber), null);
            OpenFilterFormUtil.showConditionForm(this.getView(), (String) this.getModel().getValue(FILTER_CONDITION_TAG),
                    entityNumber, SerializationUtils.toJsonString(treeNode), this.getPluginName(), FILTER_EDIT_ACTION);
        } else if (BTN_OK.equals(key)) {
            String conditionJson = (String) this.getModel().getValue(FILTER_CONDITION_TAG);
            // Blank covers a condition never set or cleared by an entity change.
            if (StringUtils.isBlank(conditionJson)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先设置过滤条件", "BatchAddFilterPlugin_1",
                        "sys-ricc-platform", new Object[0]));
                return;
            }
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("entityNumber", entityNumber);
            // Only the filter part of the condition is returned, not its description.
            returnData.put("filterCondition", condition.getFilterCondition());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A null return leaves both fields unchanged.
        if (FILTER_EDIT_ACTION.equals(e.getActionId()) && e.getReturnData() != null) {
            String conditionJson = (String) e.getReturnData();
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The description is for display; the raw JSON goes to the tag for OK and for
            // reopening the editor.
            this.getModel().setValue(FILTER_CONDITION, condition.getExprDesc());
            this.getModel().setValue(FILTER_CONDITION_TAG, conditionJson);
        }
    }
}
