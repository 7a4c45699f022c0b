/*
 * Serves as the service layer for pack schemes in ricc_packscheme: batch create-or-update from
 * parameter maps, batch delete by id, and lookup by number. Each public call answers with a map
 * whose success flag and msg come from success() and fail(). Saving first checks the whole batch,
 * then matches each map to a stored scheme by id and then by number. It copies the header fields,
 * rebuilds the entry rows against configuration items, and only then passes the valid schemes to
 * the platform save operation, once for new schemes and once for edited ones. Errors from every
 * stage collect in one StringBuilder, so one response can report several failed schemes while
 * others are still saved.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 打包方案批量保存、删除、查询实现类
 *
 */
public class PackSchemeServiceImpl {

    private static final Log logger = LogFactory.getLog(PackSchemeServiceImpl.class);

    /**
     * Key of the boolean flag in the maps built by success() and fail(); getSchemesByNumber uses
     * the same key in its own result map.
     */
    private static final String SUCCESS = "success";

    /**
     * 处理成功返回
     *
     * @return 成功结果
     */
    public static JSONObject success() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.TRUE);
        return jsonObject;
    }

    /**
     * 处理失败返回
     *
     * @param msg 错误信息
     * @return 失败结果
     */
    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.FALSE);
        jsonObject.put("msg", msg);
        return jsonObject;
    }

    /**
     * Returns fail when the list is null or empty or holds a repeated non-null id. Otherwise each
     * map is handled on its own, so an invalid map only adds its message and is left out of the
     * save. The overall result is fail whenever any message was collected, including messages from
     * the save operations, even though valid schemes in the same batch may already be stored.
     */
    public Object savePackScheme(List<Map<String, Object>> paramMapList) {
        logger.info("批量打包方案新增修改操作开始，操作用户：" + UserServiceHelper.getCurrentUserId());
        StringBuilder errorInfo = new StringBuilder();

        if (paramMapList != null && !paramMapList.isEmpty()) {
            logger.info("微服务保存批量打包方案数据: {}", paramMapList);
            Object[] ids = paramMapList.stream().filter(l -> l.get("id") != null).map(p -> p.get("id")).distinct().toArray();
            Object[] numbers = paramMapList.stream().filter(l -> l.get("number") != null).map(p -> p.get("number")).distinct().toArray();
            long countOfNullIds = paramMapList.stream().filter(l -> l.get("id") == null).count();
            // Distinct non-null ids plus maps without an id must equal the list size. For ids [1,
            // 1, null] that gives 1 + 1 = 2 against 3, so the batch is rejected before anything is
            // loaded.
            if ((ids.length + countOfNullIds) != paramMapList.size()) {
                errorInfo.append(ResManager.loadKDString("参数错误，出现重复的方案id，请检查", "PackSchemeServiceImpl_1", "sys-ricc-platform", new Object[0]));
                return fail(errorInfo.toString());
            }
            // Existing schemes are loaded in one query matching either an id or a number, with the
            // header and entry fields listed below.
            QFilter filter = new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers));
            DynamicObject[] existArr = BusinessDataServiceHelper.load(
                    "ricc_packscheme",
                    "id,name,number,enable,ispreset,remarks,"
                            + "packschemeentry.item,"
                            + "packschemeentry.itemispreset,"
                            + "packschemeentry.dataselection,"
                            + "packschemeentry.pid,"
                            + "packschemeentry.filterterm_l,"
                            + "packschemeentry.exportfilters,"
                            + "packschemeentry.exportfilters_tag,"
                            + "packschemeentry.manualsel,"
                            + "packschemeentry.manualselectdata,"
                            + "packschemeentry.manualselectdata_tag,"
                            + "packschemeentry.entryremark", filter.toArray()
            );
            // Two indexes over the same loaded objects, one by number and one by primary key.
            Map<String, DynamicObject> existMap = Arrays.stream(existArr).collect(Collectors.toMap(y -> y.getString("number"), Function.identity()));
            Map<Object, DynamicObject> existIdMap = Arrays.stream(existArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
            List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
            for (Map<String, Object> paramMap : paramMapList) {
                StringBuilder msgInfo = new StringBuilder();
                String number = (String) paramMap.getOrDefault("number", "");
                boolean isNew = false;
                // A match by id wins, and the number lookup is used only when the id is absent or
                // not found. A map with an unknown id but an existing number therefore updates
                // that existing scheme.
                DynamicObject packScheme = existIdMap.getOrDefault(paramMap.get("id"), existMap.get(number));
                if (packScheme == null) {
                    // New schemes get a creator, a creation time and status C, and keep the id
                    // given in the map, or 0 when none is given.
                    packScheme = BusinessDataServiceHelper.newDynamicObject("ricc_packscheme");
                    packScheme.set("creator", UserServiceHelper.getCurrentUserId());
                    packScheme.set("createtime", new Date());
                    packScheme.set("id", paramMap.getOrDefault("id", 0L));
                    packScheme.set("status", "C");
                    isNew = true;
                }
                setBaseDataInfo(packScheme, paramMap);
                setEntryInfo(packScheme, paramMap, msgInfo);
                // Any entry error rejects the whole scheme; its header changes stay only on the
                // in-memory object and are never saved.
                if (msgInfo.length() > 0) {
                    String name = (String) paramMap.getOrDefault("name", "");
                    // The name may be a JSON object keyed by locale. The message uses the text for
                    // the current request language and falls back to the raw string when parsing
                    // fails.
                    try {
                        JSONObject nameObject = JSONObject.parseObject(name);
                        name = nameObject.getString(RequestContext.getOrCreate().getLang().getLocale().toString());
                    } catch (Exception e) {
                        logger.error(e);
                        name = (String) paramMap.getOrDefault("name", "");
                    }
                    errorInfo.append(String.format(ResManager.loadKDString("打包方案编码：%1$s, 打包方案名称：%2$s,打包方案保存失败，具体原因如下：%3$s",
                            "PackSchemeServiceImpl_2", "sys-ricc-platform", new Object[0]), number, name, msgInfo))
                            .append('\n');
                } else if (isNew) {
                    newList.add(packScheme);
                } else {
                    editList.add(packScheme);
                }
            }
            // New and edited schemes go through separate save operations, and both add their
            // failures to the same error text.
            if (!newList.isEmpty()) {
                saveData(newList, errorInfo);
            }
            if (!editList.isEmpty()) {
                saveData(editList, errorInfo);
            }
            if (errorInfo.length() > 0) {
                return fail(errorInfo.toString());
            }
            return success();
        } else {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入批量打包方案所需的参数", "PackSchemeServiceImpl_0", "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
    }

    /**
     * Copies the header fields from the map onto the scheme. Because the String setValue skips
     * empty strings, a missing number, name or remarks leaves the stored value unchanged on an
     * existing scheme.
     */
    private void setBaseDataInfo(final DynamicObject packScheme, final Map<String, Object> paramMap) {
        String number = (String) paramMap.getOrDefault("number", "");
        setValue(packScheme, "number", number);

        String name = (String) paramMap.getOrDefault("name", "");
        // A name that parses as JSON is stored as the parsed object; text that throws while
        // parsing is stored as given.
        try {
            JSONObject nameObject = JSONObject.parseObject(name);
            setValue(packScheme, "name", nameObject);
        } catch (Exception e) {
            setValue(packScheme, "name", name);
        }

        // Only "1" or "0" are kept; any other text, such as "Y", becomes "1", and a missing key
        // also means "1".
        String enable = (String) paramMap.getOrDefault("enable", "1");
        if (!"1".equals(enable) && !"0".equals(enable)) {
            enable = "1";
        }
        setValue(packScheme, "enable", enable);

        // ispreset falls back to the scheme's current value, so an update without the key keeps
        // it.
        boolean isPreset = (boolean) paramMap.getOrDefault("ispreset", packScheme.getBoolean("ispreset"));
        packScheme.set("ispreset", isPreset);

        String explain = (String) paramMap.getOrDefault("remarks", "");
        setValue(packScheme, "remarks", explain);
    }

    /**
     * Rebuilds the scheme's entry collection from the map's packschemeentry list, reporting
     * problems through msgInfo instead of throwing.
     */
    private void setEntryInfo(final DynamicObject packScheme, final Map<String, Object> paramMap, final StringBuilder msgInfo) {
        List<Map<String, Object>> schemeEntryParam = (List<Map<String, Object>>) paramMap.getOrDefault("packschemeentry", Collections.emptyList());
        Object[] ids = schemeEntryParam.stream().filter(l -> l.get("id") != null).map(p -> p.get("id")).distinct().toArray();
        long countOfNullIds = schemeEntryParam.stream().filter(l -> l.get("id") == null).count();
        // The same distinct-id check used for schemes, applied to the entry rows; on failure the
        // existing entries are left untouched.
        if ((ids.length + countOfNullIds) != schemeEntryParam.size()) {
            msgInfo.append(ResManager.loadKDString("输入参数错误，分录id出现重复，请检查", "PackSchemeServiceImpl_3", "sys-ricc-platform", new Object[0]));
            return;
        }
        // A missing or empty entry list keeps the existing entries; only a non-empty list clears
        // and replaces them.
        if (!schemeEntryParam.isEmpty()) {
            // All referenced configuration items are loaded in one call and keyed by primary key
            // for the lookup on each row.
            Object[] itemsIds = schemeEntryParam.stream().filter(l -> l.get("itemid") != null).map(p -> p.get("itemid")).toArray();
            Map<Object, DynamicObject> entryItems = getEntryConfigItems(itemsIds);
            DynamicObjectCollection schemeEntry = packScheme.getDynamicObjectCollection("packschemeentry");
            schemeEntry.clear();
            for (Map<String, Object> oneItemRow : schemeEntryParam) {
                setSchemeEntryValue(msgInfo, entryItems, schemeEntry, oneItemRow);
            }
        }
    }

    /**
     * Builds one entry row from a parameter map and adds it to the collection, or records an error
     * and skips the row when its itemid has no loaded configuration item. Entry id, parent entry
     * id and item id default to 0 when absent.
     */
    private void setSchemeEntryValue(
            final StringBuilder msgInfo,
            final Map<Object, DynamicObject> entryItems,
            final DynamicObjectCollection schemeEntry,
            final Map<String, Object> oneItemRow) {
        long itemId = (long) oneItemRow.getOrDefault("itemid", 0L);
        DynamicObject configItem = entryItems.get(itemId);
        if (configItem == null) {
            msgInfo.append(String.format(ResManager.loadKDString(
                    "参数错误，输入的配置项id: %s。在当前环境未找到对应配置项%n",
                    "PackSchemeServiceImpl_4", "sys-ricc-platform", new Object[0]), itemId));
        } else {
            DynamicObject entryRow = new DynamicObject(schemeEntry.getDynamicObjectType());
            long entryId = (long) oneItemRow.getOrDefault("entryid", 0L);
            entryRow.set("id", entryId);
            long parentEntryId = (long) oneItemRow.getOrDefault("parententryid", 0L);
            entryRow.set("pid", parentEntryId);
            entryRow.set("item_id", itemId);
            // Selection mode "A", also the default, stores a filter condition; any other value is
            // handled as a manual selection of single records.
            String dataSelect = (String) oneItemRow.getOrDefault("dataselection", "A");
            entryRow.set("dataselection", dataSelect);
            if (StringUtils.equals(dataSelect, "A")) {
                // 数据筛选方式，保存筛选条件
                String crConditionJson = (String) oneItemRow.getOrDefault("exportfilters", "");
                setFilterDataStore(entryRow, crConditionJson);
            } else {
                Map<Object, Object> selectDatas = (Map<Object, Object>) oneItemRow.getOrDefault("manualselectdata", Collections.emptyMap());
                setManualDataStore(msgInfo, selectDatas, entryRow, configItem);
            }
            String entryMark = (String) oneItemRow.getOrDefault("entryremark", "");
            setValue(entryRow, "entryremark", entryMark);
            schemeEntry.add(entryRow);
        }
    }

    /**
     * 数据筛选方式，保存筛选条件
     * @param entryRow 分录实体
     * @param crConditionJson 筛选json
     */
    private void setFilterDataStore(final DynamicObject entryRow, final String crConditionJson) {
        CRCondition crCondition = null;
        if (StringUtils.isNotBlank(crConditionJson)) {
            crCondition = SerializationUtils.fromJsonString(crConditionJson, CRCondition.class);
        }
        // A blank JSON string, or a condition without an expression description, counts as empty.
        // Both fields then receive "", which setValue skips, so the new entry row keeps its
        // default values.
        boolean isEmpty = crCondition == null || StringUtils.isBlank(crCondition.getExprDesc());
        String exportDesc = isEmpty ? "" : crCondition.getExprDesc();
        setValue(entryRow, "filterterm_l", exportDesc);

        // The parsed condition is serialized again instead of storing the input text, so the
        // stored JSON is the platform's own form of the object.
        String exportFilter = isEmpty ? "" : SerializationUtils.toJsonString(crCondition);
        setValue(entryRow, "exportfilters_tag", exportFilter);
    }

    /**
     * 设置分录手动选择方式。 校验选中的数据仍存在后，存储到分录字段manualselectdata_tag，
     * 否则拼接错误信息。
     *
     * @param msgInfo      错误信息
     * @param selectDatas  选中的行数据，Map的key为数据id
     * @param entryRow     分录的实体
     * @param configItem   配置项行对象
     */
    private void setManualDataStore(final StringBuilder msgInfo, final Map<Object, Object> selectDatas, final DynamicObject entryRow, final DynamicObject configItem) {
        if (selectDatas.isEmpty()) {
            msgInfo.append(ResManager.loadKDString("数据选择方式为手工选择时，必须选择数据", "PackSchemeServiceImpl_5", "sys-ricc-platform", new Object[0]));
        } else {
            // Existence is checked in the entity named by the configuration item's
            // page.basedatafield.number, reading at most 1000 primary keys.
            QFilter filter = new QFilter("id", "in", selectDatas.keySet());
            String entityName = configItem.getString("page.basedatafield.number");
            List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, 1000);
            // Each selected key missing from the query result is reported. For selections {10, 20,
            // 30} where only 10 and 30 are found, the message lists [20] and nothing is stored on
            // the row.
            List<Object> notExist = selectDatas.keySet().stream().filter(o -> !queryPrimaryKeys.contains(o)).collect(Collectors.toList());
            if (notExist.isEmpty()) {
                // Stores a localized count label, for example 3 for three keys, and the whole
                // selection map as JSON.
                setValue(entryRow, "manualsel", String.format(ResManager.loadKDString("已选%s条", "PackSchemeServiceImpl_6", "sys-ricc-platform", new Object[0]), selectDatas.size()));
                setValue(entryRow, "manualselectdata_tag", JSON.toJSONString(selectDatas));
            } else {
                msgInfo.append(String.format(ResManager.loadKDString("已选数据id为%s的数据已发生变化，请确认。",
                        "PackSchemeServiceImpl_7", "sys-ricc-platform", new Object[0]), Arrays.toString(notExist.toArray())));
            }
        }
    }

    /**
     * Loads configuration items by primary key and indexes them by that key; ids with no stored
     * item are simply absent from the map.
     */
    private Map<Object, DynamicObject> getEntryConfigItems(final Object[] itemsIds) {
        DynamicObject[] loadDataArr = BusinessDataServiceHelper.load(itemsIds, EntityMetadataCache.getDataEntityType("ricc_configitems"));
        return Arrays.stream(loadDataArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }


    /**
     * 字符串字段通用设置值方法，空值不设置
     *
     * @param dynamicObject 动态实体
     * @param key           字段标识
     * @param value         字符串值
     */
    private void setValue(final DynamicObject dynamicObject, final String key, final String value) {
        // Empty strings are skipped as well as null, so this overload never sets a field to blank.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        dynamicObject.set(key, value);
    }

    /**
     * Used for values that are not typed as String, such as the parsed name object; only null is
     * skipped.
     */
    private void setValue(final DynamicObject dynamicObject, final String key, final Object value) {
        if (value == null) {
            return;
        }
        dynamicObject.set(key, value);
    }

    /**
     * Runs the platform delete operation on all ids in one call. The response always carries
     * successPkIds, and on failure it also carries failPkIdsInfo, a map from primary key to its
     * errorCode and errorMsg.
     */
    public Object deletePackScheme(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();

        if (idList != null && !idList.isEmpty()) {
            logger.info("微服务删除打包方案数据{}", idList);
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "ricc_packscheme", idList.toArray(), OperateOption.create());
            boolean isSuccess = operationResult.isSuccess();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            JSONObject returnInfo;
            if (!isSuccess) {
                Map<Object, Object> failPkIdMap = buildDelFailInfoMap(operationResult, idList, errorInfo);
                returnInfo = fail(errorInfo.toString());
                returnInfo.put("failPkIdsInfo", failPkIdMap);
            } else {
                returnInfo = success();
            }
            returnInfo.put("successPkIds", successPkIds);
            return returnInfo;
        } else {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入删除打包方案所需的参数", "PackSchemeServiceImpl_8", "sys-ricc-platform", new Object[0]));
            return fail(errorInfo.toString());
        }
    }

    /**
     * When the failed operation reports no detail, each requested id is marked notExistRecords
     * with the operation's overall message. Otherwise each detail entry maps its primary key to
     * its own code and message and adds the message to errorInfo; a later entry for the same key
     * replaces the earlier one.
     */
    private static Map<Object, Object> buildDelFailInfoMap(final OperationResult operationResult, final List<Long> idList, final StringBuilder errorInfo) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        Map<Object, Object> failPkIdMap = new HashMap<>(idList.size());
        if (!operationResult.isSuccess() && allErrorOrValidateInfo.isEmpty()) {
            // 操作失败但没有返回校验信息（如数据不存在），为每个id补充失败信息
            for (Long id : idList) {
                Map<String, String> msgMap = new HashMap<>(2);
                msgMap.put("errorCode", "notExistRecords");
                msgMap.put("errorMsg", operationResult.getMessage());
                failPkIdMap.put(id, msgMap);
            }

        }
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // Each item is read as an OperateErrorInfo to get its error code and primary key.
            OperateErrorInfo operateErrorInfo = (OperateErrorInfo) iOperateInfo;
            String errorCode = operateErrorInfo.getErrorCode();
            Object pkValue = operateErrorInfo.getPkValue();
            String message = operateErrorInfo.getMessage();
            errorInfo.append(message).append('\n');
            Map<String, String> msgMap = new HashMap<>(2);
            msgMap.put("errorCode", errorCode);
            msgMap.put("errorMsg", message);
            failPkIdMap.put(pkValue, msgMap);
        }
        return failPkIdMap;
    }

    /**
     * Saves one group of schemes in a single operation and adds each error or validation message
     * to errorInfo, or the overall message when no detail is given.
     */
    private void saveData(final List<DynamicObject> saveList, final StringBuilder errorInfo) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        OperateOption option = OperateOption.create();
        if (PermissionServiceHelper.isAdminUser(currentUserId, AdminType.Administrator)) {
            // 系统管理员，直接标记true，不走安全校验的权限判断
            option.setVariableValue("ishasright", String.valueOf(true));
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "ricc_packscheme", saveList.toArray(new DynamicObject[0]), option);
        boolean success = operationResult.isSuccess();
        if (!success) {
            operationResult.getAllErrorOrValidateInfo().forEach(p -> errorInfo.append(p.getMessage()).append('\n'));
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                errorInfo.append(operationResult.getMessage()).append('\n');
            }
        }
    }

    /**
     * Returns success and msg, plus data holding the loaded schemes only when numbers were given.
     * Numbers with no stored scheme are simply absent from data and are not reported.
     */
    public Map<String, Object> getSchemesByNumber(List<String> schemeNumberList) {
        Map<String, Object> result = new HashMap<>(2);
        StringBuilder msg = new StringBuilder();

        if (schemeNumberList == null || schemeNumberList.isEmpty()) {
            msg.append(ResManager.loadKDString("参数错误，请输入打包方案编码", "PackSchemeServiceImpl_9", "sys-ricc-platform", new Object[0]));
        }
        logger.info("通过编码查询批量打包方案开始{}", schemeNumberList);
        result.put(SUCCESS, msg.length()==0);
        result.put("msg", msg.toString());
        if (msg.length()==0) {
            DynamicObject[] data = BusinessDataServiceHelper.load(
                    getSchemeIdsByNumber(schemeNumberList).toArray(), EntityMetadataCache.getDataEntityType("ricc_packscheme"));
            result.put("data", Arrays.stream(data).collect(Collectors.toList()));
        }
        return result;

    }

    /**
     * Turns the numbers into primary keys in one query so that the full objects can be loaded by
     * id.
     */
    private List<Object> getSchemeIdsByNumber(List<String> schemeNumberList) {
        QFilter qFilter = new QFilter("number", "in", schemeNumberList);
        return QueryServiceHelper.queryPrimaryKeys("ricc_packscheme", qFilter.toArray(), null, -1);
    }

}
