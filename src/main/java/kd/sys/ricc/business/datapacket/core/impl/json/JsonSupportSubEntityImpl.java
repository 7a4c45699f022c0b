/*
 * Extends JSON data-packet export and import so that records of related sub-entities travel inside
 * each main record under a "subData" key. On export, the code reads relation values from each main
 * object, either directly or from nested entries. It then loads the matching sub-entity records in
 * one batch, groups them by main id and merges them into each main record's content. On import, it
 * collects the sub-entity records of all main ids in the batch and saves them per sub-entity,
 * failing when fewer are saved than were found. Subclasses turn this on by overriding
 * getSubEntityList.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 支持多子实体的实现
 * 
 */
public class JsonSupportSubEntityImpl extends JsonDataPacketImpl {

	private static final Log logger = LogFactory.getLog(JsonSupportSubEntityImpl.class);
	/**
	 * Key in each main record's content map. Its value is a map keyed by sub-entity number, each
	 * holding records keyed by sub record id.
	 */
	protected static final String SUB_DATA = "subData";

	/**
	 * 子实体列表
	 * 
	 * @return
	 */
	protected List<EntityMappingInfo> getSubEntityList() {
		// Empty by default, so both hooks just log and return.
		return Collections.emptyList();
	}

	@Override
	protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
		// 获取所有子实体
		List<EntityMappingInfo> entityMappingInfoList = getSubEntityList();
		if (null == entityMappingInfoList || entityMappingInfoList.isEmpty()) {
			logger.info("没有需要导出的子实体数据。");
			return;
		}
		// Each sub-entity is merged into the same batchContentMap, so several sub-entities can sit
		// side by side under subData.
		for (EntityMappingInfo entityMappingInfo : entityMappingInfoList) {
			String entityNumber = entityMappingInfo.getEntityNumber();
			// 获取子实体数据
			Map<String, Map<String, Object>> batchSubContentMap = getBatchSubContentMap(batchData, batchContentMap,
					entityMappingInfo);
			// 对主子实体的数据进行关联
			buildData(batchContentMap, batchSubContentMap, entityNumber);
		}
	}

	@Override
	protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {

		List<EntityMappingInfo> subEntityList = getSubEntityList();
		if (null == subEntityList || subEntityList.isEmpty()) {
			logger.info("没有需要导入的子实体数据。");
			return;
		}

		// 依次导入子实体数据
		for (EntityMappingInfo subEntityInfo : subEntityList) {
			subEntityImport(idList, dataMap, outputParams, subEntityInfo);
		}
	}

	protected void subEntityImport(List<Object> mainIdList, JSONObject dataMap, SdpOutputParams outputParams,
			EntityMappingInfo subEntityInfo) {
		String entityNumber = subEntityInfo.getEntityNumber();
		String keyFields = subEntityInfo.getKeyFields();
		BatchSaveType batchSaveType = subEntityInfo.getBatchSaveType();
		// Records from all main ids go into one map keyed by sub record id. A sub record shared by
		// several main records is therefore saved once, and a later duplicate id overwrites an
		// earlier one.
		Map<String, Object> subEntityDataMap = new HashMap<>(mainIdList.size());

		for (Object id : mainIdList) {
			@SuppressWarnings("unchecked")
			Map<String, Object> allData = (Map<String, Object>) dataMap.get(id);
			@SuppressWarnings("unchecked")
			Map<String, Object> subDataMap = (Map<String, Object>) allData.get(SUB_DATA);
			if (null == subDataMap || subDataMap.isEmpty()) {
				continue;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> entityDataMap = (Map<String, Object>) subDataMap.get(entityNumber);
			if (null != entityDataMap && !entityDataMap.isEmpty()) {
				subEntityDataMap.putAll(entityDataMap);
			}
		}
		if (!subEntityDataMap.isEmpty()) {
			int successCount = batchImportSave(entityNumber, mainIdList, subEntityDataMap, outputParams, keyFields,
					batchSaveType);
			logger.info("实体" + entityNumber + "成功数量：" + successCount);
			// For example, if 5 records were collected and 4 saved, this throws a RiccBizException
			// naming the entity with 5 and 4.
			if (successCount < subEntityDataMap.size()) {
				String error = ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“", "JsonSupportSubEntityImpl_0",
						"sys-ricc-platform", entityNumber, subEntityDataMap.size(), successCount);
				throw new RiccBizException(error);
			}
		}
	}

	/**
	 * Works in three steps: relation values per main id, one load of all matching sub records,
	 * then regrouping of those records by main id.
	 */
	protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData,
			Map<String, Object> batchContentMap, EntityMappingInfo entityMappingInfo) {
		String entityNumber = entityMappingInfo.getEntityNumber();
		String mainEntityRelationKey = entityMappingInfo.getMainEntityRelationKey();
		String subEntityQueryKey = entityMappingInfo.getSubEntityQueryKey();
		// 从主实体中获取于子实体关联的ID
		Map<String, List<Object>> mainAndSubValueMap = buildQueryParam(batchData, mainEntityRelationKey);
		// 批量获取子实体数据
		Map<String, Object> batchSubDataMap = batchExportData(entityNumber, subEntityQueryKey, mainAndSubValueMap);
		// 获取同一个主实体当中所有的子实体数据
		Map<String, Map<String, Object>> batchSubContentMap = getMainIdAndSubDataMap(subEntityQueryKey,
				mainAndSubValueMap, batchSubDataMap);
		return batchSubContentMap;
	}

	/**
	 * 将所有主实体和对应的子实体数据关联
	 */
	private void buildData(Map<String, Object> batchContentMap, Map<String, Map<String, Object>> batchSubContentMap,
			String entityNumber) {
		// 依主实体数据的封装获取各自的子实体数据
		if (null == batchSubContentMap || batchSubContentMap.isEmpty()) {
			return;
		}
		// Main records that have no sub data for this entity are left unchanged.
		Iterator<Map.Entry<String, Object>> batchDataEntries = batchContentMap.entrySet().iterator();
		while (batchDataEntries.hasNext()) {
			Map.Entry<String, Object> batchDataEntry = batchDataEntries.next();
			String mainId = batchDataEntry.getKey();
			@SuppressWarnings("unchecked")
			Map<String, Object> contentMap = (Map<String, Object>) batchDataEntry.getValue();
			Map<String, Object> subEntityDataMap = batchSubContentMap.get(mainId);
			if (null == subEntityDataMap || subEntityDataMap.isEmpty()) {
				continue;
			}
			// This new map holds only this entity. It becomes subData as it stands when the record
			// has none yet; otherwise it is merged in.
			Map<String, Object> dataMap = new HashMap<>(1);
			dataMap.put(entityNumber, subEntityDataMap);
			Object subDataVal = contentMap.get(SUB_DATA);
			if (null == subDataVal) {
				contentMap.put(SUB_DATA, dataMap);
			} else {
				// A subData value that is not a map is left untouched.
				if (subDataVal instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> subDataContentMap = (Map<String, Object>) subDataVal;
					@SuppressWarnings("unchecked")
					Map<String, Object> entityMap = (Map<String, Object>) subDataContentMap.get(entityNumber);
					if (null == entityMap) {
						subDataContentMap.putAll(dataMap);
					} else {
						// Adds the new records to the entity's existing map, overwriting any with
						// the same id.
						entityMap.putAll(subEntityDataMap);
					}
				}
			}
		}
	}

	/**
	 * 获得同一个主ID的所有子实体数据
	 */
	protected Map<String, Map<String, Object>> getMainIdAndSubDataMap(String subEntityQueryKey,
			Map<String, List<Object>> mainAndSubValueMap, Map<String, Object> batchSubDataMap) {
		if (batchSubDataMap.isEmpty()) {
			return Collections.emptyMap();
		}
		// 获取所有子实体数据，以关联字段封装成Map
		Map<String, Map<String, Object>> subDataMap = new HashMap<>(16);
		Set<Map.Entry<String, Object>> subContentEntries = batchSubDataMap.entrySet();
		for (Map.Entry<String, Object> subContentEntry : subContentEntries) {
			@SuppressWarnings("unchecked")
			Map<String, Object> subContentMap = (Map<String, Object>) subContentEntry.getValue();
			@SuppressWarnings("unchecked")
			Map<String, Object> subContentDataMap = (Map<String, Object>) subContentMap.get("data");
			// String.valueOf makes the Long 7 and the string "7" match. A record without the field
			// is grouped under "null".
			String subMatchValue = String.valueOf(subContentDataMap.get(subEntityQueryKey));
			Map<String, Object> dataMap = subDataMap.get(subMatchValue);
			if (null == dataMap) {
				dataMap = new HashMap<>(8);
				subDataMap.put(subMatchValue, dataMap);
			}
			dataMap.put(subContentEntry.getKey(), subContentMap);
		}

		// 获取关联字段相同的数据，填充主ID的子实体数据
		Map<String, Map<String, Object>> mainIdAndSubDataMap = new HashMap<>(16);
		Set<Map.Entry<String, List<Object>>> mainAndSubValueEntry = mainAndSubValueMap.entrySet();
		for (Map.Entry<String, List<Object>> mainAndSubValue : mainAndSubValueEntry) {
			String mainId = mainAndSubValue.getKey();
			List<Object> subValueList = mainAndSubValue.getValue();
			if (subValueList.isEmpty()) {
				continue;
			}
			Map<String, Object> dataMap = new HashMap<>(subValueList.size());
			for (Object subValue : subValueList) {
				Map<String, Object> subDataValueMap = subDataMap.get(String.valueOf(subValue));
				if (null != subDataValueMap && !subDataValueMap.isEmpty()) {
					dataMap.putAll(subDataValueMap);
				}
			}
			mainIdAndSubDataMap.put(mainId, dataMap);
		}
		return mainIdAndSubDataMap;
	}

	/**
	 * 封装主实体数据
	 * 
	 * @param batchData
	 * @param matchKey
	 * @return
	 */
	private Map<String, List<Object>> buildQueryParam(DynamicObject[] batchData, String matchKey) {
		// Every main object gets an entry, even when no relation value is found for it.
		Map<String, List<Object>> mainAndSubIdMap = new HashMap<>(batchData.length);
		for (DynamicObject dataObj : batchData) {

			DataEntityPropertyCollection properties = dataObj.getDataEntityType().getProperties();
			// 判断是否是当前层的属性
			boolean containsKey = properties.containsKey(matchKey);
			List<Object> matchValueList = new ArrayList<>(16);
			String id = dataObj.getString("id");
			mainAndSubIdMap.put(id, matchValueList);

			if (containsKey) {
				// 获取Obj对应属性的ID
				getObjValue(dataObj, matchKey, matchValueList);
			} else {
				// 获取所有子级分录属性
				List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
				// 在子级分录查找matchKey属性的值
				getMatchValueFromDynamicCollection(dataObj, matchKey, matchValueList, collectionProperties);
			}

		}
		return mainAndSubIdMap;
	}

	/**
	 * 获取子级分录中matchKey属性的值
	 * 
	 * @param dataObj
	 * @param matchKey
	 * @param matchValueList
	 * @param collectionProperties
	 */
	private void getMatchValueFromDynamicCollection(DynamicObject dataObj, String matchKey, List<Object> matchValueList,
			List<ICollectionProperty> collectionProperties) {
		// Only EntryProp collections are searched. Nested entries are searched recursively row by
		// row when the current entry type lacks the key.
		for (ICollectionProperty collectionProperty : collectionProperties) {
			if (!(collectionProperty instanceof EntryProp)) {
				continue;
			}
			DynamicObjectType entryItemPropertyType = ((EntryProp) collectionProperty)
					.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection entryDynamicProperties = entryItemPropertyType.getProperties();
			String collectionKey = collectionProperty.getName();
			DynamicObjectCollection dynamicObjectCollection = dataObj.getDynamicObjectCollection(collectionKey);
			// 判断是否是当前层的属性
			boolean containsKey = entryDynamicProperties.containsKey(matchKey);
			if (containsKey) {
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					// 获取Obj对应属性的ID
					getObjValue(dynamicObject, matchKey, matchValueList);
				}
				// The first entry type that declares matchKey has its values read from all its
				// rows. Then the return stops the search of any remaining collections at this
				// level.
				return;
			}
			List<ICollectionProperty> entryCollectionProperties = entryDynamicProperties.getCollectionProperties(false);
			if (!entryCollectionProperties.isEmpty()) {
				// 递归获取子级分录
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					getMatchValueFromDynamicCollection(dynamicObject, matchKey, matchValueList,
							entryCollectionProperties);
				}
			}
		}
	}

	/**
	 * 获取Obj对应属性的ID
	 * 
	 * @param valueObj
	 * @param matchKey
	 * @param matchValueList
	 */
	private void getObjValue(DynamicObject valueObj, String matchKey, List<Object> matchValueList) {
		// Null values are ignored. A collection adds each row's fbasedataid_id, a referenced
		// object adds its id, and any other value is added as it is.
		Object keyValueObj = valueObj.get(matchKey);
		if (Objects.isNull(keyValueObj)) {
			return;
		}
		if (keyValueObj instanceof DynamicObjectCollection) {
			for (DynamicObject collectionObject : (DynamicObjectCollection) keyValueObj) {
				matchValueList.add(collectionObject.get("fbasedataid_id"));
			}
		} else if (keyValueObj instanceof DynamicObject) {
			matchValueList.add(((DynamicObject) keyValueObj).get("id"));
		} else {
			matchValueList.add(keyValueObj);
		}
	}

	/**
	 * 批量获取当前实体的数据
	 * 
	 * @param entityNumber
	 * @param subEntityQueryKey
	 * @param mainAndSubValueMap
	 * @return
	 */
	protected Map<String, Object> batchExportData(String entityNumber, String subEntityQueryKey,
			Map<String, List<Object>> mainAndSubValueMap) {

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// 获取所有与子实体关联的ID
		Collection<List<Object>> matchValueCol = mainAndSubValueMap.values();
		// The set removes values shared by several main objects, so each sub record is loaded
		// once.
		Set<Object> matchValueSet = new HashSet<>(16);
		for (List<Object> matchValues : matchValueCol) {
			matchValueSet.addAll(matchValues);
		}
		// When there are no relation values, no query is run and an empty map is returned.
		if (matchValueSet.isEmpty()) {
			return Collections.emptyMap();
		}
		QFilter qFilter = new QFilter(subEntityQueryKey, "in", matchValueSet);

		// 批量获取子实体数据
		DynamicObject[] subDataObj = null;
		// When the query key is id, the values are primary keys and are loaded directly. Otherwise
		// the primary keys are first found with an "in" filter on the key, then loaded.
		if ("id".equals(subEntityQueryKey)) {
			subDataObj = BusinessDataServiceHelper.load(matchValueSet.toArray(), entityType);
		} else {
			List<Object> matchValueIdList = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null,
					-1);
			subDataObj = BusinessDataServiceHelper.load(matchValueIdList.toArray(), entityType);
		}
		// The loaded objects are turned into the content map that getMainIdAndSubDataMap reads
		// through each entry's "data" map.
		return getDataMap(subDataObj, null, 0, 0);
	}

	protected int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
			SdpOutputParams outputParams, String keyFields, BatchSaveType batchSaveType) {
		JSONObject subDataEntityJsonObj = new JSONObject();
		// The records are copied into a JSONObject because batchImport takes that type.
		subDataEntityJsonObj.putAll(subDataEntityMap);
		List<Object> subIdList = new ArrayList<>(mainIdList.size());
		Set<String> subIdSet = subDataEntityMap.keySet();
		// The string keys are converted into this entity's id type by JsonImportHelper.idCovert.
		// The main id list only sets the initial capacity.
		subIdSet.forEach(id -> subIdList.add(JsonImportHelper.idCovert(entityNumber, id)));
		return batchImport(entityNumber, subIdList, subDataEntityJsonObj, outputParams, keyFields, batchSaveType);
	}

	/**
	 * 实体映射对象
	 * 
	 */
	public static class EntityMappingInfo {
		/**
		 * 子实体编码
		 */
		private String entityNumber;
		/**
		 * 与主实体所需要比较的字段
		 */
		private String mainEntityRelationKey;
		/**
		 * 从子实体中获取的关联字段
		 */
		private String subEntityQueryKey;
		/**
		 * 关联字段
		 */
		private String keyFields = "id";
		/**
		 * 子实体保存方式
		 */
		private BatchSaveType batchSaveType = BatchSaveType.AUTO;

		public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey,
				String keyFields) {
			this(entityNumber, mainEntityRelationKey, subEntityQueryKey, keyFields, BatchSaveType.AUTO);
		}

		/**
		 * The shorter constructors default keyFields to "id" and the save type to AUTO. No setter
		 * is given for the save type.
		 */
		public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey) {
			this(entityNumber, mainEntityRelationKey, subEntityQueryKey, "id", BatchSaveType.AUTO);
		}

		public EntityMappingInfo(String entityNumber, String mainEntityRelationKey, String subEntityQueryKey,
				String keyFields, BatchSaveType batchSaveType) {
			this.entityNumber = entityNumber;
			this.mainEntityRelationKey = mainEntityRelationKey;
			this.subEntityQueryKey = subEntityQueryKey;
			this.keyFields = keyFields;
			this.batchSaveType = batchSaveType;
		}

		public String getEntityNumber() {
			return entityNumber;
		}

		public void setEntityNumber(String entityNumber) {
			this.entityNumber = entityNumber;
		}

		public String getMainEntityRelationKey() {
			return mainEntityRelationKey;
		}

		public void setMainEntityRelationKey(String mainEntityRelationKey) {
			this.mainEntityRelationKey = mainEntityRelationKey;
		}

		public String getSubEntityQueryKey() {
			return subEntityQueryKey;
		}

		public void setSubEntityQueryKey(String subEntityQueryKey) {
			this.subEntityQueryKey = subEntityQueryKey;
		}

		public String getKeyFields() {
			return keyFields;
		}

		public void setKeyFields(String keyFields) {
			this.keyFields = keyFields;
		}

		public BatchSaveType getBatchSaveType() {
			return batchSaveType;
		}
	}

}
