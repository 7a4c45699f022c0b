/*
 * Finds ai_vchtemplate records whose fxml text contains any of the given base-data ids, and
 * returns one row for each matching id and template pair. The ids are first brought to the primary
 * key's type so they can be looked up in objectMap. A full-text filter narrows the loaded
 * templates, and a substring check on fxml then confirms each pair.
 */
package kd.sys.ricc.business.dataref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

public class VchtemplateRefQueryBusinessImpl implements IDataRefQueryBusiness {

    @Override
    public Collection<Object[]> obtainDataRef(String basedataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap) {
        return buildVchtemplateCollection(basedataType, baseDataIds, objectMap);
    }


    private static Collection<Object[]> buildVchtemplateCollection(String basedataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap){
        Collection<Object[]> rows = new ArrayList<>();
        boolean isLongPk = isLongPk(basedataType);
        Object[] ids;
        if (isLongPk) {
            // A string id such as "100" becomes 100L, so objectMap.get(o) uses the same key type
            // as the primary key.
            ids = (Long[]) ConvertUtils.convert(baseDataIds, Long.class);
        }else {
            ids = baseDataIds;
        }
        // The filter takes the raw string ids.
        QFilter fxmlQFilter = QFilter.ftlike(baseDataIds, new String[]{"fxml"});
        DynamicObject[] objs = BusinessDataServiceHelper.load("ai_vchtemplate",
                "id, number,name, fxml", new QFilter[]{fxmlQFilter});
        if (objs != null && objs.length > 0) {
            Arrays.stream(ids).forEach(o ->{
                Arrays.stream(objs).forEach(f ->{
                    String fxml = f.getString("fxml");
                    // contains is a plain substring test, so id 12 also matches fxml holding 123;
                    // ids missing from objectMap give no row.
                    if (StringUtils.isNotBlank(fxml) && fxml.contains(String.valueOf(o)) && objectMap.get(o) != null){
                        DynamicObject baseDataObj = objectMap.get(o);
                        // Row layout: id, base-data number, base-data name, "ai_vchtemplate", then
                        // the template's id, number and name.
                        rows.add(new Object[]{o, baseDataObj.getString(((BasedataEntityType)baseDataObj.getDataEntityType()).getNumberProperty()),
                                baseDataObj.getString(((BasedataEntityType)baseDataObj.getDataEntityType()).getNameProperty()), "ai_vchtemplate", f.getString("id"), f.getString("number"), f.getString("name")});
                    }
                });
            });
        }
        return rows;
    }

    private static boolean isLongPk(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey() instanceof LongProp;
    }

}
