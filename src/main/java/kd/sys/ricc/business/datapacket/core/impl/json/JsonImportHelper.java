/*
 * Copies a parsed JSON data packet onto a DynamicObject, its entry rows and their sub-entry rows,
 * and resolves each basedata reference to a loaded record. map2DynamicObject walks the "data"
 * section field by field, resolves each key to a property and dispatches on the property type;
 * entry fields go through map2Entry and nested entry fields through map2SubEntry. Basedata fields
 * take their entity, number field, id and number from the matching "bd" section and are looked up
 * by getBdFromFilter. That lookup builds its filter from the comparison mode read at construction,
 * caches hits per entity for the helper's lifetime, and falls back to records filled earlier in
 * the same import. The isNew flag and the create-info cover setting decide whether ids, creator
 * and creation date are written, so setIsNew must be called before each object is mapped.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.setter.FieldValueConverter;
import kd.sys.ricc.exception.RiccBizException;

/**
 * json导入辅助类、封装基础资料查询、比较等操作
 */
public class JsonImportHelper {

    private static final String ID = "id";
    private static final String ENTRYID = "entryid";
    private static final String MASTERID = "masterid";
    /**
     * Suffix of the companion key that holds a basedata field's primary key; getProperty strips it
     * to find the basedata property, and the setters write the pk under the field name plus this
     * suffix.
     */
    private static final String BASEDATA_ID_PROP_SUFFIX = "_id";

    /**
     * Keys of the per-field maps in the bd sections: numberField names the basedata number field
     * and content holds the id/number arrays.
     */
    private static final String NUMBER_FIELD = "numberField";
    private static final String CONTENT = "content";

    private static final Log logger = LogFactory.getLog(JsonImportHelper.class);
    /**
     * Comparison mode from BaseDataQueryMethods, or -1 when no config record exists, which
     * getBdFromFilter handles as ID_AND_NUMBER.
     */
    private final int bdQueryMethod;
    /**
     * Create-info cover setting; only the value "all" changes behaviour, making creator, creation
     * date and cover fields come from the current user and the clock instead of the packet.
     */
    private final String coverConfig;

    /**
     * Current user record, loaded once and written into creator and cover fields under the "all"
     * setting.
     */
    private final DynamicObject curUser;

    //基础资料数据缓存
    private final Map<String, Map<String, DynamicObject>> bdCaches = new HashMap<>(8);
    /**
     * Number of the entity being imported; used for id conversion and in field mismatch messages.
     */
    private final String entityNumber;
    /**
     * Whether the object being filled is new; decides if head id/masterid are copied and if
     * creator and creation date are replaced under "all". Mapping never resets it, so callers set
     * it for each object.
     */
    private boolean isNew;

    /**
     * Runs two queries up front, the config record and the current user, so it needs a
     * RequestContext; the settings stay fixed for the helper's lifetime.
     */
    public JsonImportHelper(String entityNumber) {
        this.entityNumber = entityNumber;
        bdQueryMethod = getBdQueryMethod();
        coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        curUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * Converts a packet id to Long for most entities, e.g. "1001" becomes 1001L; for the four
     * listed entities the id is returned unchanged. A value that does not parse, such as "abc", is
     * logged and returned as given, so callers may still receive a String.
     */
    public static Object idCovert(String entityName, Object id) {
        //这几张表的主键不转换为长整型
        if ("sch_job".equals(entityName) || "sch_schedule".equals(entityName)
                || "bos_entityobject".equals(entityName)
                    || "sch_taskdefine".equals(entityName)) {
            return id;
        }
        try {
            id = Long.parseLong(id.toString());
        } catch (NumberFormatException e) {
            logger.error("idCovert发生异常", e);
        }
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Builds the four-item lookup list [basedata entity, number field, id, number] for row i of an
     * entry, using the field's bd map whose content holds one [id, number, optional entity] array
     * per row. With type "bd_currency", numberField "number" and content
     * [["1001","USD"],["1002","EUR","bd_currency2"]], row 1 gives
     * ["bd_currency2","number","1002","EUR"]. Returns an empty list when the field has no bd map
     * or the row slot is null, which leaves the field unset.
     */
    private List<String> getEntryBdValInfo(Map<String, Object> bdMap, int i, IDataEntityProperty prop) {
        Map<String, String> bdValueMap = (Map<String, String>) bdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList<>(4);
        if (bdValueMap != null) {
            // JSON.toJSON turns whatever structure content holds into a JSONArray so rows can be
            // indexed.
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            if (arrays.get(i) != null) {
                JSONArray value = arrays.getJSONArray(i);
                // A third element overrides the field-level type, so one row can reference a
                // different basedata entity.
                if (value.size() > 2) {
                    bdValInfo.add(value.getString(2));
                } else {
                    bdValInfo.add(bdValueMap.get("type"));
                }
                bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
                bdValInfo.add(value.getString(0));
                bdValInfo.add(value.getString(1));
            }
        }
        return bdValInfo;
    }

    /**
     * Same lookup list as getEntryBdValInfo for a sub-entry row, but the bd info sits in allData
     * under the sub-entry key and content is one level deeper: content[entryLine][subEntryIndex]
     * holds the [id, number, optional entity] array. Unlike the entry version, it expects both the
     * section map and the field map to exist.
     */
    private List<String> getSubEntryBdValInfo(Map<String, Object> allData, String subEntryKey,
                                            int entryLine, int subEntryIndex, IDataEntityProperty prop) {
        Map<String, Object> packetSubBdMap = (Map<String, Object>) allData.get(subEntryKey);
        Map<String, String> bdValueMap = (Map<String, String>) packetSubBdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList<>(4);
        JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
        // Narrows content to the sub-entry rows that belong to parent entry row entryLine.
        arrays = arrays.getJSONArray(entryLine);
        if (arrays.get(subEntryIndex) != null) {
            JSONArray v = arrays.getJSONArray(subEntryIndex);
            if (v.size() > 2) {
                bdValInfo.add(v.getString(2));
            } else {
                bdValInfo.add(bdValueMap.get("type"));
            }
            bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
            bdValInfo.add(v.getString(0));
            bdValInfo.add(v.getString(1));
            return bdValInfo;
        }
        return Collections.emptyList();
    }

    /**
     * Fills currentObj from alldata, where "data" holds field values keyed by property name, with
     * entries as lists of row maps, and "bd" holds basedata lookup info. The head bd info is a
     * four-item list for each single basedata field and a map with type, numberField and content
     * for each multi-select field. coverFields names user fields to replace with the current user,
     * and dataMap and fillSuccessDyo are passed on for the fallback in getBdFromFilter. An unknown
     * key aborts the whole fill.
     */
    public void map2DynamicObject(DynamicObject currentObj, Map<String, Object> alldata, JSONObject dataMap,
                                  Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        // A missing "data" section or a null object makes the call a no-op.
        Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
        Map<String, Object> bdMap = (Map<String, Object>) alldata.get("bd");
        if (currentObj != null && billMap != null) {
            // The packet's own markers are removed from the caller's map so they are not looked up
            // as fields.
            billMap.remove("$pk");
            billMap.remove("$id");
            DataEntityPropertyCollection properties = currentObj.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : billMap.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty prop = getProperty(properties, key);
                // Any key that resolves to no property, even after the _id fallback, throws
                // RiccBizException naming the field, the entity display name and the entity
                // number.
                if (prop == null) {
                    String msgTpl = ResManager.loadKDString("元数据不匹配，字段【%1$s】在当前环境的【%2$s】(%3$s)实体上不存在", "JsonDataPacketImpl_16", "sys-ricc-platform");
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    throw new RiccBizException(String.format(msgTpl, key, entityDisplayName, entityNumber));
                }
                // id and masterid are written only for new objects, after idCovert; an existing
                // object keeps its loaded key, and the packet value never reaches the type
                // handling below.
                if (prop.getName().equals(ID) || prop.getName().equals(MASTERID)) {
                    if (isNew) {
                        currentObj.set(prop, idCovert(entityNumber, entry.getValue()));
                    }
                    continue;
                }
                if (prop instanceof BasedataProp) {
                    // Head single-basedata info is read as the four-item list; a missing entry
                    // gives null and the setters then leave the field unset.
                    Object bdValInfo = bdMap.get(prop.getName());
                    // 处理单据创建人属性
                    if (prop instanceof CreaterProp) {
                        // The creator check comes before the cover list, so a creator field
                        // follows setBillCreatorObjVal even when it is listed in coverFields.
                        setBillCreatorObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        continue;
                    }
                    // Listed user fields go to coverAdminInfo and ignore the packet value; when
                    // the setting is not "all" they keep their current value.
                    if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                        //覆盖为当前用户
                        coverAdminInfo(currentObj, prop);
                        continue;
                    }
                    // 跳过修改人
                    if (prop instanceof ModifierProp) {
                        // Modifier fields are never written from the packet, whether listed or
                        // not.
                        continue;
                    }

                    // 处理基础资料属性
                    setBaseDataObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                } else if (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp)) {
                    // 处理多选基础资料
                    Object bdValInfo = bdMap.get(prop.getName());
                    // Every item of a non-attachment multi-select field is resolved; an attachment
                    // field is excluded here and handled by the final else branch.
                    setMultiBaseDataObjVal(currentObj, bdValInfo, prop, dataMap, fillSuccessDyo);

                } else {
                    if (prop instanceof DateTimeProp) {
                        if (prop instanceof CreateDateProp) {
                            // Creation date follows the cover rule, and modification date is never
                            // copied from the packet.
                            setBillCreateDateVal(currentObj, entry.getValue(), prop);
                        } else if (!(prop instanceof ModifyDateProp)) {
                            currentObj.set(prop, FieldValueConverter.toDate(entry.getValue()));
                        }
                    } else if (prop instanceof DecimalProp) {
                        currentObj.set(prop, FieldValueConverter.toDecimal(entry.getValue()));
                    } else if (prop instanceof BooleanProp) {
                        currentObj.set(prop, FieldValueConverter.toBoolean(entry.getValue()));
                    } else if (prop instanceof EntryProp) {
                        // 处理分录
                        map2Entry(currentObj, alldata, billMap, key, dataMap, fillSuccessDyo, coverFields);
                    } else {
                        // Any other property, attachment fields included, takes the packet value
                        // as is.
                        currentObj.set(prop, entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * 映射分录
     */
    private void map2Entry(DynamicObject currentObj, Map<String, Object> allData, Map<String, Object> billMap, String entryKey,
                           JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        // Entry-level bd info lives in allData under the same key as the entry, with one field map
        // per basedata column.
        Map<String, Object> entryBdMap = (Map<String, Object>) allData.get(entryKey);
        DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(entryKey);
        // Existing rows are discarded and rebuilt from the packet, so rows absent from the packet
        // are dropped and row i of the collection lines up with index i of the bd content arrays.
        entrys.clear();
        List<Map<String, Object>> packetEntryDataList = (List<Map<String, Object>>) billMap.get(entryKey);
        DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();
        for (int i = 0; i < packetEntryDataList.size(); i++) {
            Map<String, Object> map = packetEntryDataList.get(i);
            map.remove("$pk");
            map.remove("$id");
            DynamicObject newEntry = entrys.addNew();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String propkey = entry.getKey();
                IDataEntityProperty prop = getProperty(properties, propkey);
                if (prop == null) {
                    String msgTpl = ResManager.loadKDString("元数据不匹配，分录字段【%1$s】在当前环境的【%2$s】实体上不存在",
                            "JsonDataPacketImpl_17", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, propkey, entityNumber));
                }
                // Unlike the head, row id and entryid are always copied whether or not the object
                // is new, so the rebuilt rows keep the packet's keys.
                if (prop.getName().equals(ID) || prop.getName().equals(ENTRYID)) {
                    newEntry.set(prop, idCovert(entityNumber, entry.getValue()));
                    continue;
                }
                if (prop instanceof BasedataProp) {
                    // Row index i selects this row's slot in the field's content array.
                    List<String> bdValInfo = getEntryBdValInfo(entryBdMap, i, prop);
                    // 处理随表的单据创建人属性（处理分录创建人）
                    if (prop instanceof CreaterProp) {
                        setBillCreatorObjVal(newEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        continue;
                    }
                    if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                        //覆盖为当前用户
                        coverAdminInfo(newEntry, prop);
                        continue;
                    }
                    // 跳过修改人
                    if (prop instanceof ModifierProp) {
                        continue;
                    }
                    // 处理分录基础资料属性
                    setBaseDataObjVal(newEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                } else if (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp)) {
                    // 处理多选基础资料
                    Object bdValInfo = entry.getValue();
                    // Entry multi-select values come as a JSON array of objects that carry an id;
                    // each becomes a row whose fbasedataid is that raw id, with no lookup or
                    // conversion, unlike the head path.
                    if (bdValInfo != null) {
                        JSONArray bdValInfoList = (JSONArray) bdValInfo;
                        DynamicObjectCollection basedatas = newEntry.getDynamicObjectCollection(prop);
                        basedatas.clear();
                        for (Object id : bdValInfoList) {
                            DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                            newRow.set("fbasedataid", ((JSONObject)id).get(ID));
                            basedatas.add(newRow);
                        }
                        newEntry.set(prop, basedatas);
                    }
                } else if (!(prop instanceof MulBasedataProp)) {
                    // Multi-select attachment fields match neither this branch nor the one above
                    // and stay unset in entry rows.
                    Object value = entry.getValue();
                    if (prop instanceof DateTimeProp) {
                        if (prop instanceof CreateDateProp) {
                            setBillCreateDateVal(newEntry, value, prop);
                        } else if (!(prop instanceof ModifyDateProp)) {
                            newEntry.set(prop, FieldValueConverter.toDate(value));
                        }
                    } else if (prop instanceof DecimalProp) {
                        newEntry.set(prop, FieldValueConverter.toDecimal(value));
                    } else if (prop instanceof BooleanProp) {
                        newEntry.set(prop, FieldValueConverter.toBoolean(value));
                    } else if (prop instanceof EntryProp) {
                        // The nested entry gets the row index so its bd content can be addressed
                        // by [entryLine][subEntryIndex].
                        map2SubEntry(currentObj, allData, (List<Map<String, Object>>)value, newEntry, propkey, i, dataMap, fillSuccessDyo, coverFields);
                    } else {
                        newEntry.set(prop, value);
                    }
                }
            }
        }
    }

    /**
     * Resolves a packet key to a property and prefers the basedata property when the key is its
     * _id companion: "currency_id" maps to "currency" if that property exists, otherwise to
     * whatever "currency_id" itself resolves to, possibly null. Only the last "_id" is stripped,
     * so "org_id_id" tries "org_id". As a result, a packet that carries both keys routes both to
     * the same basedata property.
     */
    private IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String propkey) {
        IDataEntityProperty prop = properties.get(propkey);
        if (propkey.endsWith(BASEDATA_ID_PROP_SUFFIX)) {
            String bdKey = propkey.substring(0, propkey.lastIndexOf(BASEDATA_ID_PROP_SUFFIX));
            IDataEntityProperty bdProp = properties.get(bdKey);
            if (bdProp != null) {
                prop = bdProp;
            }
        }
        return prop;
    }

    /**
     * Rebuilds the sub-entry rows of one entry row, like map2Entry but one level down. It has no
     * id/entryid branch, so those keys skip idCovert, and no creation or modification date rule.
     */
    private void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData, List<Map<String, Object>> packetSubEntryDataList,
                              DynamicObject newEntry, String subEntryKey, int entryLine,
                              JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        DynamicObjectCollection subEntrys = newEntry.getDynamicObjectCollection(subEntryKey);
        // Cleared so the sub-entry holds exactly the packet rows, in packet order, matching the bd
        // content indexes.
        subEntrys.clear();
        DataEntityPropertyCollection properties = subEntrys.getDynamicObjectType().getProperties();
        for (int subEntryIndex = 0; subEntryIndex < packetSubEntryDataList.size(); subEntryIndex++) {
            Map<String, Object> subEntryData = packetSubEntryDataList.get(subEntryIndex);
            subEntryData.remove("$pk");
            subEntryData.remove("$id");
            DynamicObject newSubEntry = subEntrys.addNew();

            for (Map.Entry<String, Object> entryData : subEntryData.entrySet()) {
                String subEntryFieldKey = entryData.getKey();
                IDataEntityProperty prop = getProperty(properties, subEntryFieldKey);
                if (prop == null) {
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    String msgTpl = ResManager.loadKDString("元数据不匹配，子单据体分录字段【%1$s】在当前环境的【%2$s】实体上不存在",
                            "JsonDataPacketImpl_14", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, subEntryFieldKey, entityDisplayName));
                }
                Object value = entryData.getValue();
                if (prop instanceof BasedataProp) {
                    // The bd info is addressed by the parent row entryLine and this sub-row's
                    // index.
                    List<String> bdValInfo = getSubEntryBdValInfo(allData, subEntryKey, entryLine, subEntryIndex, prop);
                    // 处理随表的单据创建人属性（处理子单据体分录创建人）
                    if (prop instanceof CreaterProp) {
                        setBillCreatorObjVal(newSubEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        continue;
                    }
                    if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                        //覆盖为当前用户
                        coverAdminInfo(newSubEntry, prop);
                        continue;
                    }
                    // 跳过修改人
                    if (prop instanceof ModifierProp) {
                        continue;
                    }
                    setBaseDataObjVal(newSubEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                } else if (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp)) {
                    // 处理多选基础资料
                    if (value != null) {
                        JSONArray bdValInfoList = (JSONArray) value;
                        DynamicObjectCollection basedatas = newSubEntry.getDynamicObjectCollection(prop);
                        basedatas.clear();
                        for (Object id : bdValInfoList) {
                            DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                            newRow.set("fbasedataid", ((JSONObject)id).get(ID));
                            basedatas.add(newRow);
                        }
                        newSubEntry.set(prop, basedatas);
                    }
                } else if (!(prop instanceof MulBasedataProp)) {
                    if (prop instanceof DateTimeProp) {
                        // Every date field is converted from the packet value here, including
                        // creation and modification dates.
                        newSubEntry.set(prop, FieldValueConverter.toDate(value));
                    } else if (prop instanceof DecimalProp) {
                        newSubEntry.set(prop, FieldValueConverter.toDecimal(value));
                    } else if (prop instanceof BooleanProp) {
                        newSubEntry.set(prop, FieldValueConverter.toBoolean(value));
                    } else {
                        newSubEntry.set(prop, value);
                    }
                }
            }
        }
    }


    /**
     * 覆盖配置为all时，将字段设为当前用户
     *
     * @param currentObj 动态对象
     * @param prop       属性对象
     */
    private void coverAdminInfo(DynamicObject currentObj, IDataEntityProperty prop) {
        // Sets both the object and its _id companion to the current user; with any other setting
        // nothing is written and the field stays as loaded.
        if ("all".equals(coverConfig)) {
            currentObj.set(prop, curUser);
            currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 设置数据包中单据创建人基础资料数据
     *
     * @param currentObj 动态对象
     * @param bdValInfo  元数据基础资料值信息
     * @param prop       属性对象
     * @param fillSuccessDyo 保存成功的数据
     */
    private void setBillCreatorObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap,
                                      Map<String, DynamicObject> fillSuccessDyo) {
        // Under "all", only a new object gets the current user and an existing one keeps its
        // creator. Otherwise the creator is resolved from the packet info like any basedata field,
        // and a miss throws; null or empty info leaves the field unset.
        if ("all".equals(coverConfig)) {
            if (this.isNew()) {
                currentObj.set(prop, curUser);
                currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX, RequestContext.get().getCurrUserId());
            }
        } else if (bdValInfo != null && !bdValInfo.isEmpty()) {
            // The list order is entity, number field, id, number, which matches the parameter
            // order of getBdFromFilter.
            DynamicObject user = getBdFromFilter(bdValInfo.get(0), bdValInfo.get(1), bdValInfo.get(2), bdValInfo.get(3), dataMap, fillSuccessDyo);
            if (user == null) {
                String displayName = prop.getDisplayName().getLocaleValue();
                String baseDataEntityNumber = bdValInfo.get(0);
                String baseDataEntityName = EntityMetadataCache.getDataEntityType(baseDataEntityNumber).getDisplayName().getLocaleValue();
                String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为【%2$s】的%3$s(%4$s)数据；",
                        "JsonDataPacketImpl_13", "sys-ricc-platform");
                throw new RiccBizException(String.format(msgTpl, displayName, bdValInfo.get(3), baseDataEntityName, baseDataEntityNumber));
            }
            currentObj.set(prop, user);
            // The _id companion is set from the loaded record so both carry the same key.
            currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX, user.getPkValue());
        }
    }

    /**
     * Mirrors the creator rule: under "all" a new object gets the current time and an existing one
     * keeps its date; otherwise the packet value is converted with FieldValueConverter.toDate.
     */
    private void setBillCreateDateVal(DynamicObject currentObj, Object dateObj, IDataEntityProperty prop) {
        if ("all".equals(coverConfig)) {
            if (this.isNew()) {
                currentObj.set(prop, new Date());
            }
        } else {
            currentObj.set(prop, FieldValueConverter.toDate(dateObj));
        }
    }

    /**
     * 设置数据包中基础资料的数据
     *
     * @param currentObj 当前元数据对象
     * @param bdValInfo  基础资料值对应的内容
     * @param prop       基础资料对应的数据包字段对象
     * @param fillSuccessDyo 匹配到的已填充数据
     */
    private void setBaseDataObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap,
                                   Map<String, DynamicObject> fillSuccessDyo) {
        // Null or empty info, such as a field with no bd entry or an entry row with a null slot,
        // leaves the field untouched instead of clearing it.
        if (bdValInfo != null && !bdValInfo.isEmpty()) {
            String basedataEntityNumber = bdValInfo.get(0);
            String numberField = bdValInfo.get(1);
            String numberVal = bdValInfo.get(3);
            // Index 2 is the source id and index 3 the number, which is also the value shown in
            // the error when nothing matches.
            DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, bdValInfo.get(2), numberVal, dataMap, fillSuccessDyo);
            if (bd == null) {
                String displayName = prop.getDisplayName().getLocaleValue();
                String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber).getDisplayName().getLocaleValue();
                String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为【%2$s】的%3$s(%4$s)数据；",
                        "JsonDataPacketImpl_13", "sys-ricc-platform");
                throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));
            }
            currentObj.set(prop, bd);
            currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX, bd.getPkValue());
        }
    }

    /**
     * 设置数据包中多选基础资料的数据
     *
     * @param currentObj 当前元数据对象
     * @param bdValInfo  多选基础资料值对应的内容
     * @param prop       多选基础资料对应的数据包字段对象
     * @param fillSuccessDyo 匹配到的已填充数据
     */
    private void setMultiBaseDataObjVal(DynamicObject currentObj, Object bdValInfo, IDataEntityProperty prop, JSONObject dataMap,
                                        Map<String, DynamicObject> fillSuccessDyo) {
        // Each content item is an [id, number] pair resolved against the field-level type and
        // numberField, with no per-item entity override. The collection is cleared first so it
        // ends up holding exactly the packet's items, and one unresolved item aborts the whole
        // fill.
        if (bdValInfo != null) {
            Map<String, String> bdValueMap = (Map<String, String>) bdValInfo;
            String basedataEntityNumber = bdValueMap.get("type");
            String numberField = bdValueMap.get(NUMBER_FIELD);
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection(prop);
            basedatas.clear();
            for (int i = 0; i < arrays.size(); i++) {
                JSONArray value = arrays.getJSONArray(i);
                String numberVal = value.getString(1);
                DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, value.getString(0), numberVal, dataMap, fillSuccessDyo);
                if (bd == null) {
                    String displayName = prop.getDisplayName().getLocaleValue();
                    String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber).getDisplayName().getLocaleValue();
                    String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为【%2$s】的%3$s(%4$s)数据；",
                            "JsonDataPacketImpl_13", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));
                }
                DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                // Here fbasedataid holds the loaded record, while the entry and sub-entry paths
                // store the raw id.
                newRow.set("fbasedataid", bd);
                basedatas.add(newRow);
            }
        }
    }

    /**
     * Finds one basedata record by trying the per-entity cache, then a query built from
     * bdQueryMethod, then records already filled in this import. The cache key joins the raw
     * inputs, e.g. "bd_currency"+"number"+"1001"+"USD" gives "bd_currencynumber1001USD", using the
     * id before conversion. Only hits are cached, so a miss is queried again on every call.
     */
    private DynamicObject getBdFromFilter(String entityName, String numberField, Object id, String number, JSONObject dataMap,
                                          Map<String, DynamicObject> fillSuccessDyo) {
        Map<String, DynamicObject> bdCache = bdCaches.computeIfAbsent(entityName, k -> new HashMap<>(8));
        String cacheKey = entityName + numberField + id + number;
        DynamicObject cacheObj = bdCache.get(cacheKey);
        if (cacheObj != null) {
            return cacheObj;
        }
        QFilter filter = null;
        // Converted so the filter and the result map compare against Long keys for ordinary
        // entities.
        id = JsonImportHelper.idCovert(entityName, id);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // The number takes part in the filter only if the basedata entity really has the
        // configured number field.
        boolean containsNumber = properties.containsKey(numberField);
        switch (bdQueryMethod) {
            case BaseDataQueryMethods.ONLY_ID: {
                filter = new QFilter(ID, "=", id);
                break;
            }
            case BaseDataQueryMethods.ONLY_NUMBER: {
                // Number-only matching needs the field to exist and throws before any query runs.
                if (!containsNumber) {
                    String msg = ResManager.loadKDString("基础资料“%1$s”不存在标识为“%2$s”编码字段，不能作为查询唯一值，请联系管理员。",
                            "JsonDataPacketImpl_22", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField));
                }
                filter = new QFilter(numberField, "=", number);
                break;
            }
            // With id 1001 and number "USD" this gives id = 1001 or number = "USD"; an empty
            // number or a missing field reduces it to id only.
            case BaseDataQueryMethods.ID_OR_NUMBER: {
                // id or 选中编码字段
                filter = new QFilter(ID, "=", id);
                // 存在编码字段且编码值非空
                if (containsNumber && !StringUtils.isEmpty(number)) {
                    filter.or(numberField, "=", number);
                }
                break;
            }
            // Also the default, so -1 from a missing config record matches on id and, when usable,
            // number together.
            case BaseDataQueryMethods.ID_AND_NUMBER:
            default: {
                // id and 选中编码字段
                filter = new QFilter(ID, "=", id);
                // 存在编码字段且编码值非空
                if (containsNumber && !StringUtils.isEmpty(number)) {
                    filter.and(numberField, "=", number);
                }
                break;
            }
        }
        // For the number-based modes, versioned basedata, recognized by having both boid and
        // iscurrentversion, is limited to the current version so older copies that share a number
        // do not match.
        if (!(BaseDataQueryMethods.ONLY_ID == bdQueryMethod)) {
            // 强制只处理当前版本的基础资料
            // 判断实体是否存在boid字段(同时存在isCurrentVersion则认为是带版本的基础资料)
            boolean containsBoId = properties.containsKey("boid");
            boolean containsIsCurrentVersion = properties.containsKey("iscurrentversion");
            if (containsBoId && containsIsCurrentVersion) {
                logger.info("基础资料：" + entityName + "为带历史版本基础资料，添加iscurrentversion='1'过滤条件");
                filter.and("iscurrentversion", "=", "1");
            }
        }
        // The result map is keyed by primary key, and getBdFromCacheResult picks one entry from
        // it.
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter});
        DynamicObject bd = getBdFromCacheResult(numberField, id, number, entityType, containsNumber, baseDataMap);
        if (bd != null) {
            bdCache.put(cacheKey, bd);
        } else {
            // Fallback for records created earlier in this import: dataMap maps the source id to a
            // JSON object whose keyfieldsValue is the key into fillSuccessDyo.
            JSONObject current = dataMap.getJSONObject(id.toString());
            if (current != null) {
                String keyFieldsValue = current.getString("keyfieldsValue");
                DynamicObject dyo = fillSuccessDyo.get(keyFieldsValue);
                if (dyo != null) {
                    bd = dyo;
                    bdCache.put(cacheKey, bd);
                }
            }
        }
        return bd;
    }

    /**
     * Picks one record from the query results: none gives null, and a single result is returned as
     * is. With several results and a usable number, a record whose number and pk both match is
     * returned at once; otherwise a single number match is returned and two or more throw. E.g.
     * with rows 1001 and 1002 both numbered "USD", id 1002 returns row 1002, while id 9999 counts
     * two matches and throws.
     */
    private DynamicObject getBdFromCacheResult(String numberField, Object id, String number, MainEntityType entityType,
                                               boolean containsNumber, Map<Object, DynamicObject> baseDataMap) {
        DynamicObject bd = null;
        if (baseDataMap.isEmpty()) {
            return bd;
        }
        if (baseDataMap.size() == 1) {
            bd = baseDataMap.values().iterator().next();
        } else if (containsNumber && !StringUtils.isEmpty(number)) {
            int numberValueCount = 0;
            for (DynamicObject bdObj : baseDataMap.values()) {
                String numberValue = bdObj.getString(numberField);
                if (StringUtils.equals(numberValue, number)) {
                    bd = bdObj;
                    // The count is checked only after the loop, so an id match wins even after
                    // other number matches were counted.
                    if (id.equals(bdObj.getPkValue())) {
                        return bdObj;
                    }
                    numberValueCount++;
                }
            }
            if (numberValueCount >= 2) {
                String msg = ResManager.loadKDString("“%1$s”同步失败，通过“%2$s”字段编码“%3$s”找到多条数据，未匹配到唯一值，请在系统中处理后再进行同步",
                        "JsonDataPacketImpl_26", "sys-ricc-platform");
                throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField, number));
            }
        } else {
            // Several results and no usable number: the record keyed by id is returned, or null if
            // there is none.
            bd = baseDataMap.get(id);
        }
        return bd;
    }

    /**
     * Reads comparekey from the ricc_initconfig record and returns -1 when that record is absent.
     */
    private int getBdQueryMethod() {
        int key = -1;
        DynamicObject data = BusinessDataServiceHelper.loadSingle("ricc_initconfig", "id,comparekey", new QFilter[0]);
        if (data != null) {
            key = data.getInt("comparekey");
        }
        return key;
    }

    /**
     * Values of comparekey that select how getBdFromFilter matches basedata; any other value
     * behaves as ID_AND_NUMBER.
     */
    interface BaseDataQueryMethods {

        /**
         * 唯一值为id查询条件
         */
        int ONLY_ID = 0;

        /**
         * 唯一值为编码字段查询条件
         */
        int ONLY_NUMBER = 1;

        /**
         * id或编码字段查询条件
         */
        int ID_OR_NUMBER = 2;

        /**
         * id和编码字段查询条件
         */
        int ID_AND_NUMBER = 3;

    }
}
