package kd.sys.ricc.business.dataref;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Finds which objects reference the given base data, returning one row per reference.
 */
public  interface IDataRefQueryBusiness {

    /**
     * 拿到外部业务逻辑，根据指定的基础资料主键集合，查询相应引用对象的数据并返回
     * @param baseDataType 基础资料键
     * @param dyObjs 基础资料主键集合
     * @param objectMap 动态对象的主键和对象map
     */
    Collection<Object[]> obtainDataRef(String baseDataType, String[] dyObjs, Map<Object, DynamicObject> objectMap);
}
