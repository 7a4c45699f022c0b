/*
 * Builds a nested map of the fields of an entity that take part in a data comparison, which
 * DynamicObjectUtil.object2Map(DynamicObject, Map) then walks. Each key is a property name. Its
 * value is null for plain fields, an id/number/name map for basedata and multi-select basedata,
 * and a recursively built map of the row type for entries. Attachment fields are left out.
 */
package kd.sys.ricc.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 数据对比工具类
 */
public class CompareDataUtil {

    /**
     * 基础资料参与对比的属性：内码、编码、名称
     */
    private static final String[] BASEDATA_PROPS = {"id", "number", "name"};

    /**
     * Static helper only; no instances.
     */
    private CompareDataUtil() {
    }

    /**
     * 获取实体需要对比的属性：属性名 -> 下级需要对比的属性（基础资料为其内码、编码、名称，分录为分录的属性，其他为null），
     * 附件不参与对比
     *
     * @param properties 实体属性
     * @return java.util.Map<java.lang.String, java.lang.Object> 需要对比的属性，供DynamicObjectUtil.object2Map转换数据
     */
    public static Map<String, Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties) {
        // LinkedHashMap keeps property order. Example: text remark, basedata org and entry
        // entryentity holding qty give {remark=null, org={id,number,name},
        // entryentity={qty=null}}.
        Map<String, Object> requiresPropMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : properties) {
            if (property instanceof AttachmentProp) {
                continue;
            }
            String name = property.getName();
            if (property instanceof MulBasedataProp || property instanceof BasedataProp) {
                requiresPropMap.put(name, getBasedataPropMap());
            } else if (property instanceof EntryProp) {
                // Recursing into the entry's row type gives nested entries nested maps to any
                // depth.
                requiresPropMap.put(name, getCompareRequiresPropMap(
                        ((EntryProp) property).getItemType().getProperties()));
            } else {
                requiresPropMap.put(name, null);
            }
        }
        return requiresPropMap;
    }

    /**
     * Builds a new map on every call, so no two basedata fields share one map instance.
     */
    private static Map<String, Object> getBasedataPropMap() {
        Map<String, Object> basedataPropMap = new LinkedHashMap<>(4);
        for (String prop : BASEDATA_PROPS) {
            basedataPropMap.put(prop, null);
        }
        return basedataPropMap;
    }
}
