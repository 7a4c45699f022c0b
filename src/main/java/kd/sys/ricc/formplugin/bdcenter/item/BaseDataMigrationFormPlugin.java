/*
 * Displays a migration result passed in as a serialized string: it is deserialized with the
 * ricc_basedata_migration entity type, the first object's log and count go to header fields, and
 * each of its result rows becomes an entry row with the six listed fields copied over.
 */
package kd.sys.ricc.formplugin.bdcenter.item;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 基础数据迁移结果界面插件
 * 显示基础数据中心迁移时传入的迁移结果：迁移数量、失败日志及每个数据项的迁移明细
 */
public class BaseDataMigrationFormPlugin extends AbstractFormPlugin {

    private static final String MIGRATION_RESULT = "migrationResult";
    private static final String RESULT_ENTRY = "migrationresult";
    private static final String[] RESULT_FIELDS = {"basedatagroup", "datanumber", "dataname", "itemgroup", "itemnumber", "itemname"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String migrationResult = (String) getView().getFormShowParameter().getCustomParam(MIGRATION_RESULT);
        // A missing parameter, or one that deserializes to no object, leaves the form empty.
        if (StringUtils.isEmpty(migrationResult)) {
            return;
        }
        Object[] results = DynamicObjectSerializeUtil.deserialize(migrationResult,
                EntityMetadataCache.getDataEntityType("ricc_basedata_migration"));
        if (results.length == 0) {
            return;
        }
        // Only the first deserialized object is shown.
        DynamicObject result = (DynamicObject) results[0];
        getModel().setValue("loginfo", result.get("loginfo"));
        getModel().setValue("migrationcount", result.get("migrationcount"));
        // 迁移明细：基础数据项与迁移后的配置项
        DynamicObjectCollection rows = result.getDynamicObjectCollection(RESULT_ENTRY);
        for (DynamicObject row : rows) {
            int index = getModel().createNewEntryRow(RESULT_ENTRY);
            // Fields are copied by the same names on source and target rows, so every name in
            // RESULT_FIELDS must exist in both.
            for (String field : RESULT_FIELDS) {
                getModel().setValue(field, row.get(field), index);
            }
        }
    }
}
