/*
 * Serves a POST endpoint that another data center calls to fetch data for comparison. It picks one
 * of four handlers from the "bizType" parameter: load one business record, load runtime metadata
 * by number, collect flattened field values for many records grouped by a composite key, or hand
 * the request to a preview plugin. An optional "lang" is set on the request context before
 * dispatch. Each handler returns a CustomApiResult, and any exception a handler throws is caught
 * at the entry point and returned as a "500" failure carrying its message.
 */
package kd.sys.ricc.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.common.util.CompareDataUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * webapi数据对比，获取单笔数据，实体属性，所有业务单据名称 接口
 */
@ApiController
(
		value="ricc", 
		desc="riccWeb"
)
@ApiMapping("openApi/dataCompare")
public class RiccDataCompareApi {
    
    private static final Log logger = LogFactory.getLog(RiccDataCompareApi.class);
    // When "idtype" equals this value, bizDataCompare ignores the unique key name and matches on
    // the numeric "id" field.
    private static final String ID_TYPE_LONG = "0";
    private static final String ID_TYPE_STRING= "1";
    
    /**
     * 目标数据中心数据数据对比单据
     * @param params 
     * @return 自定义API结果
     */
    @ApiPostMapping(value = "/getTargetData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> getTargetData(@ApiRequestBody("需要的参数") final Map<String, Object> params) {
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // The language is set on the shared request context before any handler runs, so it stays
        // in effect for the rest of this request.
        if (params.get("lang") != null) {
        	String locale = (String)params.get("lang");
        	RequestContext.getOrCreate().setLang(Lang.from(locale));
        }
        
        try {
        	// A missing bizType matches no branch and reaches the else, which puts "null" into the
        	// error message.
        	String type = (String)params.get("bizType");
        	if("biz".equals(type)) {
        		return bizDataCompare(params);
        	}
        	else if("meta".equals(type)) {
        		return metaDataCompare(params);
        	}
        	else if("batchdatacompare".equals(type)) {
        		return batchDataCompareGetData(params);
        	}else if("preview".equals(type)) {
        		return bizDataPreView(params);
        	}
        	else {
        		String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为【%s】数据对比实现方法。", "RiccDataCompareApi_0", "sys-ricc-platform"), type);
                logger.info("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:" + errorMsg);
                return CustomApiResult.fail("500", errorMsg);
        	}
        } catch (final Exception e) {
            logger.error("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
 
    }
    
    private CustomApiResult<Object> bizDataPreView(Map<String, Object> params) throws ClassNotFoundException {
    	String preViewPlugin = (String)params.get("preViewPlugin");
    	// 只创建子传输包的实现类
    	if (!ISubDataPacket.class.isAssignableFrom(Class.forName(preViewPlugin, false, RiccDataCompareApi.class.getClassLoader()))) {
    		String errorMsg = String.format(ResManager.loadKDString("参数异常，预览插件%s不是子传输包的实现。", "RiccDataCompareApi_8", "sys-ricc-platform"), preViewPlugin);
    		return CustomApiResult.fail("ParamError", errorMsg);
    	}
    	// TypesContainer hands out a registered singleton, so repeated previews of the same plugin
    	// share one instance; the plugin receives the whole request map.
    	ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(preViewPlugin);
    	Map<String, Object> data = service.provideData(params);
    	// Dates are written with millisecond precision so values can be compared exactly on the
    	// calling side.
    	String result = JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss.SSS");
    	return CustomApiResult.success(result);
    }
    
    /**
     * 业务数据对比
     * @param params
     * @return
     */
    private CustomApiResult<Object> bizDataCompare(Map<String, Object> params){
    	String idType = (String)params.get("idtype");
    	// toString() on a missing "uniquekeytype" throws NullPointerException, which getTargetData
    	// turns into a 500.
    	String paramName = params.get("uniquekeytype").toString();
        String paramValue = (String)params.get("uniquekeyvalue");
        
        // The name is capped at 25 characters and the value, checked next, at 1000; an empty value
        // fails before any query runs.
        if (StringUtils.isEmpty(paramName) || paramName.length() >25) {
            logger.error("参数异常，参数名" + paramName +"为空或长度超过限制。");
            String errorMsg = ResManager.loadKDString("参数异常，参数名为空或长度超过限制", "RiccDataCompareApi_6",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        
        if (StringUtils.isEmpty(paramValue) || paramValue.length() > 1000) {
            logger.error("参数异常，参数值" + paramValue + "为空或者长度超过限制错误。");
            String errorMsg = ResManager.loadKDString("参数异常，参数值，为空或者长度超过限制错误", "RiccDataCompareApi_7",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        QFilter qFilter;
        // With idtype "0", a value such as "123" becomes id = 123L. Any other idtype, including
        // null, filters the named field against the raw string.
        if(ID_TYPE_LONG.equals(idType)) {
			qFilter = new QFilter("id", "=", Long.valueOf(paramValue));
		}else {
			qFilter = new QFilter(paramName, "=", paramValue);
		}
        String entityNumber = params.get("billNumber").toString();
        DynamicObject targetData = BusinessDataServiceHelper.loadSingle(entityNumber,
                qFilter.toArray());
        String result = null;
        // A record that is not found is not an error: the call still succeeds, with null data, and
        // the miss is only logged.
        if(targetData != null) {
        	DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The single record is wrapped in a one-element array for serialization with the
            // entity's type.
            result = DynamicObjectSerializeUtil.serialize(new Object[] { targetData}, dtType);
        }else {
        	logger.info(String.format("目标数据中心中的实体类型:%1$s中找不到%2$s为%3$s的数据，请检查后重新填写", entityNumber, paramName, paramValue));
        }
        return CustomApiResult.success(result);
    }
    
    /**
     * 元数据对比
     * @param params
     * @return
     */
    private CustomApiResult<Object> metaDataCompare(Map<String, Object> params){
    	// A request missing either parameter gets an empty successful list, not a failure.
    	if(params.get("number") == null || params.get("iscompareext") == null){
            return CustomApiResult.success(new ArrayList<>());
        }
        // Unchecked casts: "number" must be a list of strings and "iscompareext" a Boolean, or a
        // ClassCastException or NullPointerException reaches the catch in getTargetData.
        List<String> numbers = (List<String>) params.get("number");
        boolean isCompareExt = (boolean) params.get("iscompareext");
          //根据源数据中心的编码查询目标数据中心的运行时元数据
          List<RuntimeMetaInfo> runtimeMetaInfos = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(numbers,isCompareExt);
          
          return CustomApiResult.success(runtimeMetaInfos);
    }
    
    /**
     * 批量对比数据获取
     * @param params
     * @return
     */
    private CustomApiResult<Object> batchDataCompareGetData(Map<String, Object> params) {
    	String keyValueMapStr = (String)params.get("keyValueMap");
    	List<QFilter> tarFilter = new ArrayList<>(10);
    	if(!StringUtils.isBlank(keyValueMapStr)) {
        	// Each entry maps a field name to a JSON array of values, and only array entries
        	// become "in" filters. For example, {"number":["A","B"],"name":"x"} yields one filter,
        	// number in [A,B], and "name" is dropped.
        	Map<String, Object> keyValueMap = JSON.parseObject(keyValueMapStr, Map.class);
        	//组装过滤条件 数据集合一定是json字符串，所以就延续使用JSONArray解析
        	for (Map.Entry<String,Object> entry : keyValueMap.entrySet()) {  
        		  Object value = entry.getValue();
        		  if(value instanceof JSONArray) {
        			  JSONArray valueSet = (JSONArray)value;
        			  tarFilter.add(new QFilter(entry.getKey(), "in", valueSet));
        		  }
        	}	
    	}
    	// With no usable filter the call fails instead of loading every record of the entity.
    	if(tarFilter.isEmpty()) {
    		logger.error("参数异常，过滤条件为空。");
            String errorMsg = ResManager.loadKDString("参数异常，过滤条件为空", "RiccDataCompareApi_3",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
    	}
    	
    	String entityNumber = (String) params.get("entitynumber");
    	JSONArray compareDataKeys = (JSONArray)params.get("compareDataKeys");
    	JSONArray keyFieldsSet = (JSONArray)params.get("keyFieldsSet");
    	//检查实体对应的元数据是否存在
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", new QFilter[]
                {new QFilter("number", "=", entityNumber)});
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("找不到编码为%s的元数据。",
                            "RiccDataCompareApi_2",
                            "sys-ricc-platform"), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" + errorMsg);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }
        
      //检测查询权限是否存在
        boolean hasQueryPer = PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac");
    	if(!hasQueryPer) {
    		String errorMsg = String.format(ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。", "RiccDataCompareApi_5", "sys-ricc-platform"), entityNumber);
        	logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" +  errorMsg);
        	return CustomApiResult.fail("NoQueryPerm", errorMsg);
    	}
    	
    	String result = null;
    	// If no record matches the filters, result stays null and the call still succeeds.
    	Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper.loadFromCache(entityNumber,tarFilter.toArray(new QFilter[0]));
    	if(!targetDataMap.isEmpty()) {
    		Collection<DynamicObject> tarValues = targetDataMap.values();
    		MainEntityType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
        	//将需要的字段都保存到map中
    		Map<String, List<Map<String, Object>>> fieldKeyValueMap = getNecessaryData(keyFieldsSet, tarValues, dtType,compareDataKeys);
    		result = JSON.toJSONStringWithDateFormat(fieldKeyValueMap, "yyyy-MM-dd HH:mm:ss.SSS");
    	}
		return CustomApiResult.success(result);
    }
    
    /**
     * 获取需要对比的字段值Map
     * @param keyFieldsSet 组成对比key的字段名
     * @param targetData
     * @param entityType
     * @param compareDataKeys
     * @return
     */
    private Map<String, List<Map<String, Object>>> getNecessaryData(JSONArray keyFieldsSet, Collection<DynamicObject> targetData,MainEntityType entityType,JSONArray compareDataKeys) {
		// Each composite key maps to a list, because several target records can share the same
		// key.
		Map<String,List<Map<String, Object>>> keyFieldsValueToMap = new HashMap<>(4);
		//循环数据 将需要对比的数据放入map
    	for(DynamicObject tarDataDyo : targetData) {
    		//拼接key值，key值应与源数据的key值规则保持一致
    		StringBuilder tarKey = new StringBuilder();
    		// The key joins the values of keyFieldsSet in order, separated by "$$$", so it must
    		// follow the same rule as the source side. For fields ["number","group"] holding "A01"
    		// and a basedata whose number is "G1", the key is "A01$$$G1"; an empty basedata
    		// contributes "null".
    		for(Object key : keyFieldsSet) {
    			String keyStr = (String)key;
    			IDataEntityProperty property = entityType.getProperties().get(keyStr);
    			if(property instanceof BasedataProp) {
    				DynamicObject basedataDyo = tarDataDyo.getDynamicObject(keyStr);
    				tarKey.append(basedataDyo == null ? null : basedataDyo.get("number")).append("$$$");
    			}else if(property instanceof MuliLangTextProp) {//多语言文本取中文作为key
    				// Multi-language values are read as a map of locale to text, and only the
    				// zh_CN text enters the key.
    				tarKey.append(((Map)tarDataDyo.get(keyStr)).get("zh_CN")).append("$$$");
    			} else {
    				tarKey.append(tarDataDyo.getString(keyStr)).append("$$$");
    			}
    		}
    		// Removes the trailing separator. This requires keyFieldsSet to be non-empty: with no
    		// fields the builder is empty and delete(-3, 0) throws.
    		tarKey.delete(tarKey.length()-3, tarKey.length());
    		
    		//找出需要比较的属性
    		Map<String, Object> requiresPropMap = CompareDataUtil.getCompareRequiresPropMap(entityType.getProperties());
    		// Only records whose key appears in compareDataKeys are returned; all others are
    		// skipped.
    		if(compareDataKeys.contains(tarKey.toString())) {//包含在其中的数据，用来进行对比
    			Map<String, Object> result = DynamicObjectUtil.object2Map(tarDataDyo, requiresPropMap);
    			getKeyFieldsValueToMap(tarKey.toString(), result,keyFieldsValueToMap);
    		}
    		
    	}
    	
		return keyFieldsValueToMap;
	}
    
    /**
     * 赋值到map中，用于保存多个相同key值的对比数据
     * @param key
     * @param results
     * @param fieldKeyValueMap
     */
    private void getKeyFieldsValueToMap(String key,Map<String, Object> results,Map<String,List<Map<String, Object>>> fieldKeyValueMap) {
    	// The first record with a key creates a one-element list and later ones are appended, so
    	// two records keyed "A01$$$G1" produce a list of two in iteration order.
    	List<Map<String, Object>> dyoList = fieldKeyValueMap.get(key);
    	if(dyoList != null) {
    		dyoList.add(results);
    	}else {
    		List<Map<String, Object>> compareDataList = new ArrayList<>(2);
    		compareDataList.add(results);
    		fieldKeyValueMap.put(key, compareDataList);
    	}
    }

    
}
