/*
 * Compares a filtered set of records of one entity in the current data center with the matching
 * records in a target data center, and writes the per-record and per-field outcomes into the
 * comparison report tables. realExecute first loads the plan through initTaskParam, then queries
 * every matching primary key and works batch by batch. For each batch it turns the loaded objects
 * into maps, groups them by a joined key-field string, fetches the target's groups for the same
 * key values through a remote API call, and hands both sides to executeCompare. executeCompare
 * walks nested maps and entry lists through mapValCompare, fieldCompare and handleEntryEntity,
 * which append field rows to the shared dataCompareResult field; each record's result is then
 * saved in its own transaction. Counters accumulate across all batches and feed the progress,
 * completion and error updates of T_RICC_DATACOMPARE_RPT, so initTaskParam must run before
 * anything else reads the fields.
 */
package kd.sys.ricc.formplugin.batchdatacompare.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.CompareDataResultEnum;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.CompareDataUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.common.util.setter.FieldValueConverter;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Scheduled serial task that runs one data comparison plan; taskId, used for progress rows and
 * custom data, comes from the parent task class.
 */
public class BatchDataCompareTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BatchDataCompareTask.class);

    /**
     * Boolean field names on the comparison plan; initTaskParam copies them into the ignore flags
     * that compareStrategy reads.
     */
    private static final String IS_IGNORE_CREATE_INFO = "isignorecreateinfo";
    private static final String IS_IGNORE_KEY = "isignorekey";
    private static final String IS_IGNORE_BD_ID = "isignorebdid";
    private static final String IS_IGNORE_MULTILINGUAL = "isignoremultilingual";

    /**
     * collectKeys drops a key such as "org_id" when the plain key "org" is also present, so only
     * the basedata's own sub-map is compared.
     */
    private static final String BASE_DATA_ID_PROP_SUFFIX = "_id";
    /**
     * Every report update and result insert in this class goes through the "sys" route.
     */
    private static final DBRoute DB_SYS = DBRoute.of("sys");
    /**
     * Upper bound on the stored length of a field value; preDealVal cuts a 250-character value
     * down to its first 200 characters.
     */
    private static final int  VAL_MAX_SIZE = 200;

    // 对比任务参数
    private String entityNumber;
    /**
     * Set in initTaskParam and set again by getEntryFields from the same entity number, so it
     * always describes the compared entity.
     */
    private MainEntityType entityType;
    /**
     * Number of primary keys loaded and sent to the target per round trip, read from the plan's
     * batchcount.
     */
    private int batchCount;
    /**
     * Empty array when the task carries no serialized filter, so the primary key query then covers
     * all records of the entity.
     */
    private QFilter[] dataFilter;
    /**
     * Field names whose joined values identify the same record in both data centers; they build
     * the grouping key and the remote query.
     */
    private Set<String> keyFieldsSet;
    /**
     * Login parameters for the target account, passed to every remote data request.
     */
    private Map<String, Object> loginParams;
    private boolean isIgnoreCreateInfo;
    private boolean isIgnoreKey;
    private boolean isIgnoreBdId;
    private boolean isIgnoreMultilingual;

    // 比较结果相关
    private long dataCompareRptId;
    /**
     * Records whose only unequal fields were ignored ones, as judged by
     * CompareResult.hasDifference.
     */
    private int ignoreCount = 0;
    private int differentCount = 0;
    /**
     * Grows by the number of key groups the target returns per batch, not by the number of target
     * records inside them.
     */
    private int targetDataCount = 0;
    /**
     * Also serves as the sequence base, so the first record of the second batch continues
     * numbering where the first batch ended.
     */
    private int completeCompareCount = 0;
    /**
     * Holds base entity ids (not property names) of all basedata fields, including those in
     * entries; compareStrategy tests a nested type's name against it.
     */
    private Set<String> bdProps;
    /**
     * Top-level properties whose names appear in keyFieldsSet; getKeyValueMap collects their
     * values for the remote query.
     */
    private Set<IDataEntityProperty> uniqueKeyProps;
    /**
     * Result of the record now being compared; fieldCompare and the null handlers append to it, so
     * they may only run after executeCompare has assigned it.
     */
    private CompareResult dataCompareResult = null;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> paramsMap) {
        // Must come first: the query, the batch size, the target login and the ignore flags are
        // all read from fields set here.
        initTaskParam(paramsMap);

        long startTime = System.currentTimeMillis();

        // Collects all keys up front so the total is known before any batch runs and progress can
        // be shown as done/total.
        List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(this.entityNumber, this.dataFilter, null, -1);

        // Writes the total and a "0/total" progress string before the first batch.
        initUpdateProgress(pksList.size(), startTime, this.taskId, RequestContext.get().getTraceId());

        // Splits the key list with batchCount as the batch size; the loop below handles each
        // returned list in turn.
        List<List<Object>> splitsPks = BatchSplitUtil.splitBatch(pksList, this.batchCount);

        try {
            DataEntityPropertyCollection properties = entityType.getProperties();
            // Computed once from the entity's properties and reused for every batch when records
            // are turned into maps.
            Map<String, Object> compareRequiresPropMap = CompareDataUtil.getCompareRequiresPropMap(properties);
            for (List<Object> pks : splitsPks) {
                // Loads only this batch's records by primary key, so memory use follows the batch
                // size.
                Map<Object, DynamicObject> currentDyo = BusinessDataServiceHelper.loadFromCache(entityNumber,
                        new QFilter[] {new QFilter("id", "in", pks)});
                List<Map<String, Object>> curData = currentDyo.values().stream()
                        .map(dyo -> DynamicObjectUtil.object2Map(dyo, compareRequiresPropMap))
                        .collect(Collectors.toList());
                // Records sharing the same key-field values fall into one group; each group is
                // matched against the target group with the same key string.
                Map<String, List<Map<String, Object>>> currentCompareDataMap =
                        getKeyFieldsValueToMap(curData);

                // The value sets per key field are what the target uses to find candidate records
                // for this batch.
                Map<String, Object> keyValueMap = getKeyValueMap(currentDyo.values());
                Map<String, List<Map<String, Object>>> tarCompareDataMap =
                        getTarCompareData(keyValueMap, currentCompareDataMap.keySet());

                // The full key count is passed so progress strings keep the overall total rather
                // than the batch size.
                executeCompare(currentCompareDataMap, tarCompareDataMap, pksList.size());
            }
            // Target, difference and ignore totals are written once after the last batch; on an
            // exception this write is skipped.
            batchUpdateProgress();
        } catch (RiccBizException e) {
            String errorMessage = subErrorMessage(e);
            logger.error("数据对比日志", e);
            long errorEndTime = System.currentTimeMillis();
            String consumeTime = TimeCostUtil.getUsedTime(startTime, errorEndTime);
            this.errorUpdateProgress(errorMessage, errorMessage, errorEndTime, consumeTime);
            // Returning here skips completeUpdateProgress, so the report keeps the abnormal-stop
            // status set by errorUpdateProgress.
            return;
        } catch (Exception e) {
            String errorMessage = subErrorMessage(e);
            String tagErrorMessage = e.getMessage() + CommonUtil.getExceptionDetailInfo(e);
            logger.error("数据对比日志", e);
            long errorEndTime = System.currentTimeMillis();
            String consumeTime = TimeCostUtil.getUsedTime(startTime, errorEndTime);
            this.errorUpdateProgress(errorMessage, tagErrorMessage, errorEndTime, consumeTime);
            return;
        }
        long endTime = System.currentTimeMillis();
        String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
        this.completeUpdateProgress(endTime, consumeTime);
    }

    /**
     * Shortens an exception message to at most 160 characters; a null or empty message becomes "",
     * so a 300-character message keeps its first 160.
     */
    private static String subErrorMessage(Exception e) {
        String errorMessage = e.getMessage();
        if (StringUtils.isEmpty(errorMessage)) {
            return "";
        }
        int maxSize = 160;
        if (errorMessage.length() > maxSize) {
            errorMessage = errorMessage.substring(0, maxSize);
        }
        return errorMessage;
    }

    /**
     * 数据对比任务初始化
     * @param paramsMap 业务参数
     */
    private void initTaskParam(Map<String, Object> paramsMap){
        // The parameter values must be boxed Long objects, since casting an Object to long unboxes
        // a Long and would throw ClassCastException for an Integer.
        long planId = (long) paramsMap.get("planId");
        DynamicObject comparePlan = BusinessDataServiceHelper
                .loadSingle(planId, "ricc_datacompare_plan");
        DynamicObject configItem = comparePlan.getDynamicObject("page");
        this.entityNumber = configItem.getString("page.number");
        this.batchCount = comparePlan.getInt("batchcount");
        String dataFilterString = (String) paramsMap.get("dataFilter");
        // A serialized filter string is turned back into a single QFilter; otherwise no filter
        // restricts the primary key query.
        if (!StringUtils.isEmpty(dataFilterString)) {
            this.dataFilter = new QFilter[] {QFilter.fromSerializedString(dataFilterString)};
        }else {
            this.dataFilter = new QFilter[0];
        }
        // Expects the field list with a leading comma: ",number,name," trims to the same string,
        // loses its first comma to become "number,name,", and splits into "number" and "name",
        // with the trailing empty part dropped by split.
        String keyFields = comparePlan.getString("keyfields");
        this.keyFieldsSet = new HashSet<>(
                Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
        this.dataCompareRptId = (long) paramsMap.get("dataCompareRptId");
        // The metadata cast assumes the configured page is a main entity; both later steps below
        // depend on entityNumber and keyFieldsSet already being set.
        this.entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(this.entityNumber);
        long destAccountPk = (long) ((DynamicObject)comparePlan.get("targetdatacenter")).getPkValue();
        String targetCenterUser = comparePlan.getString("targetdatacenteruser");
        // The target data center primary key and its user name yield the login parameters for
        // every remote call of this task.
        this.loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        this.isIgnoreBdId = comparePlan.getBoolean(IS_IGNORE_BD_ID);
        this.isIgnoreCreateInfo = comparePlan.getBoolean(IS_IGNORE_CREATE_INFO);
        this.isIgnoreKey = comparePlan.getBoolean(IS_IGNORE_KEY);
        this.isIgnoreMultilingual = comparePlan.getBoolean(IS_IGNORE_MULTILINGUAL);
        // bdProps is filled before any comparison, because compareStrategy only reads it.
        this.bdProps = new HashSet<>(4);
        getBaseDataPropName(bdProps, entityType.getProperties());
        this.uniqueKeyProps = getUniqueKeyProps();

    }

    /**
     * 获取基础资料类型字段名称
     * @param bdProps 基础资料类型集合
     * @param properties 实体属性
     */
    private void getBaseDataPropName(Set<String> bdProps, DataEntityPropertyCollection properties) {
        // Recurses into entry properties so basedata fields inside entry rows also add their base
        // entity id.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof BasedataProp) {
                bdProps.add(((BasedataProp) prop).getBaseEntityId());
            } else if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties =
                        ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
                getBaseDataPropName(bdProps, entryProperties);
            }
        }
    }

    /**
     * 初始化
     * @param allDataCount 全部数据量
     * @param startTime 开始时间
     * @param taskId 任务ID
     * @param traceId 请求ID
     */
    private void initUpdateProgress(int allDataCount, long startTime, String taskId, String traceId){
        // At start nothing is compared, so 1000 matching keys give the progress text "0/1000".
        String progressDesc = String.format("%d/%d",0, allDataCount);
        //更新数据对比记录数据总量
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FCURRENTCOUNT = ?"
                + ", FCOMPAREPROGRESS = ?, FSTARTTIME = ?, FTASKID = ?, FTRACEID = ?"
                + " WHERE FID = ?";

        // Parameters are added in the same order as the placeholders in updateSql.
        List<SqlParameter> paraList = new ArrayList<>(6);
        // The total record count is written as VARCHAR into FCURRENTCOUNT.
        paraList.add(new SqlParameter(":FCURRENTCOUNT", java.sql.Types.VARCHAR, allDataCount));
        paraList.add(new SqlParameter(":FPROGRESS", java.sql.Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FSTARTTIME", java.sql.Types.DATE, new Date(startTime)));
        paraList.add(new SqlParameter(":FTASKID", java.sql.Types.VARCHAR, taskId));
        paraList.add(new SqlParameter(":FTRACEID", java.sql.Types.VARCHAR, traceId));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));

        // 执行SQL语句并传递参数
        DB.execute(DB_SYS, updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * Stores the three totals gathered across all batches; it runs only once, after the batch loop
     * ends without an exception.
     */
    private void batchUpdateProgress(){
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FTARGETCOUNT = ?"
                + ", FDIFFERENTCOUNT = ?, FIGNORECOUNT = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(4);
        paraList.add(new SqlParameter(":FTARGETCOUNT", java.sql.Types.BIGINT, targetDataCount));
        paraList.add(new SqlParameter(":FDIFFERENTCOUNT", java.sql.Types.BIGINT, differentCount));
        paraList.add(new SqlParameter(":FIGNORECOUNT", java.sql.Types.BIGINT, ignoreCount));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));

        // 执行SQL语句并传递参数
        DB.execute(DB_SYS, updateSql, paraList.toArray(new SqlParameter[4]));
    }

    /**
     * Marks the report as stopped abnormally and records the end time and elapsed time with both
     * error messages.
     */
    private void errorUpdateProgress(String displayErrorMessage, String tagErrorMessage,
            long errorEndTime, String consumeTime){
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FERRORMESSAGE = ?, FERRORMESSAGE_TAG = ?"
                + ", FENDTIME = ?, FCOMPARETIME = ?, FCOMPARESTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        paraList.add(new SqlParameter(":FERRORMESSAGE", java.sql.Types.NVARCHAR, displayErrorMessage));
        paraList.add(new SqlParameter(":FERRORMESSAGE_TAG", java.sql.Types.NVARCHAR, tagErrorMessage));
        paraList.add(new SqlParameter(":FENDTIME", java.sql.Types.DATE, new Date(errorEndTime)));
        paraList.add(new SqlParameter(":FCOMPARETIME", java.sql.Types.NVARCHAR, consumeTime));
        paraList.add(new SqlParameter(":FCOMPARESTATUS", java.sql.Types.VARCHAR,
                CompareStatusEnum.UNUSUAL_STOP.getVal()));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));

        // 执行SQL语句并传递参数
        DB.execute(DB_SYS, updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * The result is DIFFERENCE as soon as one record differs; records that differ only in ignored
     * fields count as no difference.
     */
    private void completeUpdateProgress(long endTime, String consumeTime){
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPARESTATUS = ?"
                + ", FENDTIME = ?, FCOMPARETIME = ?, FCOMPARERESULT = ? WHERE FID = ?";
        String compareResult;
        if (differentCount > 0) {
            compareResult = CompareDataResultEnum.DIFFERENCE.getVal();
        } else {
            compareResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
        }
        List<SqlParameter> paraList = new ArrayList<>(5);
        paraList.add(new SqlParameter(":FCOMPARESTATUS", java.sql.Types.NVARCHAR,
                CompareStatusEnum.FINISHED.getVal()));
        paraList.add(new SqlParameter(":FENDTIME", java.sql.Types.DATE, new Date(endTime)));
        paraList.add(new SqlParameter(":FCOMPARETIME", java.sql.Types.NVARCHAR, consumeTime));
        paraList.add(new SqlParameter(":FCOMPARERESULT", java.sql.Types.VARCHAR, compareResult));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));
        // 执行SQL语句并传递参数
        DB.execute(DB_SYS, updateSql, paraList.toArray(new SqlParameter[5]));
    }

    /**
     * 更新进度
     * @param allDataCount 全部数据量
     */
    private void updateProgress(int allDataCount) {
        // After 250 of 1000 records the report shows "250/1000"; executeCompare calls this once
        // per key group, not once per record.
        String progressDesc = String.format("%d/%d", this.completeCompareCount, allDataCount);
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(2);
        paraList.add(new SqlParameter(":FCOMPAREPROGRESS", java.sql.Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, dataCompareRptId));
        SqlParameter[] params = paraList.toArray(new SqlParameter[2]);
        // 执行SQL语句并传递参数
        DB.execute(DB_SYS, updateSql, params);
    }

    /**
     * TX.requiresNew gives each record's inserts their own transaction; a failure is logged and
     * rolled back but not rethrown, so the task goes on and the record is still counted.
     */
    private void saveDataCompareResult(CompareResult compareResult){
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                compareResult.save();
            } catch (Exception e) {
                logger.error("sql执行失败", e);
                txHandle.markRollback();
            }
        }
    }

    /**
     * 获取当前时空待对比数据,返回key为对比字段值，value为对比数据
     * @param compareData 待对比的数据
     * @return 源数据
     */
    private Map<String, List<Map<String, Object>>> getKeyFieldsValueToMap(List<Map<String, Object>> compareData) {
        // key为对比字段拼接值，value为对比数据
        Map<String, List<Map<String, Object>>> fieldKeyValueMap = new HashMap<>(4);

        // Each record's key is its key-field values joined with "$$$"; the target groups its data
        // with the same scheme so the keys can be matched.
        for (Map<String, Object> compareDataObject : compareData) {
            StringBuilder tarKey = new StringBuilder();

            // Parts follow the iteration order of keyFieldsSet; the same set is sent to the target
            // along with compareDataKeys.
            for (String key : keyFieldsSet) {
                IDataEntityProperty property = entityType.getProperties().get(key);
                // Basedata key fields contribute the number of the referenced record, or the text
                // "null" when the field is empty.
                if (property instanceof BasedataProp) {
                    Map basedata = (Map) compareDataObject.get(key);
                    tarKey.append(basedata == null ? null : basedata.get("number")).append("$$$");
                    continue;
                }
                // Multilingual key fields contribute only their zh_CN value.
                if (property instanceof MuliLangTextProp) {
                    tarKey.append(((Map)compareDataObject.get(key)).get("zh_CN")).append("$$$");
                    continue;
                }
                tarKey.append(compareDataObject.get(key)).append("$$$");
            }

            // Drops the trailing separator: number A01 and an org with number 100 give
            // "A01$$$100".
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            // 已有相同键值的数据则追加
            List<Map<String, Object>> dyoList = fieldKeyValueMap.get(tarKey.toString());
            if (dyoList != null) {
                dyoList.add(compareDataObject);
            } else { //无则新建集合
                List<Map<String, Object>> compareDataList = new ArrayList<>(2);
                compareDataList.add(compareDataObject);
                fieldKeyValueMap.put(tarKey.toString(), compareDataList);
            }
        }

        return fieldKeyValueMap;
    }

    /**
     * Builds an AND of one "in" filter per unique key property, using "name.number" for basedata;
     * with no unique key properties it returns null.
     */
    private QFilter getKeyFieldFilter(Collection<DynamicObject> currentData){
        QFilter filter = null;
        for (IDataEntityProperty prop : this.uniqueKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            String name = prop.getName();
            for (DynamicObject dy : currentData) {
                Object keyFieldsValue = getKeyFieldsValue(prop, dy);
                valueSet.add(keyFieldsValue);
            }
            if (prop instanceof BasedataProp) {
                name = prop.getName() + ".number";
            }
            if (filter == null) {
                filter = new QFilter(name, "in", valueSet);
                continue;
            }
            filter.and(new QFilter(name, "in", valueSet));
        }

        return filter;
    }

    /**
     * For two records with numbers A01 and A02 and key field number, the result is {"number":
     * [A01, A02]}; a basedata key org becomes "org.number" with the referenced numbers.
     */
    private Map<String, Object> getKeyValueMap(Collection<DynamicObject> currentData) {
        Map<String, Object> result = new HashMap<>(4);
        for (IDataEntityProperty prop : this.uniqueKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            String name = prop.getName();
            for (DynamicObject dy : currentData) {
                Object keyFieldsValue = getKeyFieldsValue(prop, dy);
                valueSet.add(keyFieldsValue);
            }
            if (prop instanceof BasedataProp) {
                name = prop.getName() + ".number";
            }
            result.put(name, valueSet);
        }
        return result;
    }

    /**
     * 获取唯一键字段
     * @return 唯一键字段集合
     */
    private Set<IDataEntityProperty> getUniqueKeyProps() {
        // Only top-level properties are matched, so a key field that lives inside an entry never
        // enters the set.
        DataEntityPropertyCollection properties =
                EntityMetadataCache.getDataEntityType(this.entityNumber).getProperties();
        Set<IDataEntityProperty> queryKeyProps = new HashSet<>(4);
        for (IDataEntityProperty property : properties) {
            for (String keyField : this.keyFieldsSet) {
                if (property.getName().equals(keyField)) {
                    queryKeyProps.add(property);
                }
            }
        }
        return queryKeyProps;
    }

    /**
     * Expects multilingual and basedata key fields to hold a value, since it reads zh_CN or number
     * from them directly.
     */
    private Object getKeyFieldsValue(IDataEntityProperty prop, DynamicObject srcData){
        String name = prop.getName();
        Object keyFieldsValue;
        if (prop instanceof MuliLangTextProp) {
            keyFieldsValue = ((Map)srcData.get(name)).get("zh_CN");
        }
        else if (prop instanceof BasedataProp) {
            keyFieldsValue = ((DynamicObject)srcData.get(name)).get("number");
        }
        else {
            keyFieldsValue = srcData.get(name);
        }
        return keyFieldsValue;
    }

    /**
     * 获取目标环境待对比数据
     * @param keyValueMap 唯一键字段及其取值集合
     * @param compareDataKeys 当前环境待比较数据的键值
     * @return 目标环境对比数据集合
     */
    private Map<String, List<Map<String, Object>>> getTarCompareData(Map<String, Object> keyValueMap,
                                                                     Set<String> compareDataKeys) {
        // keyValueMap goes as a JSON string; the other values go as they are for the API helper to
        // send.
        Map<String, Object> formParams = new HashMap<>(2);
        formParams.put("keyValueMap", JSON.toJSONString(keyValueMap));
        formParams.put("entitynumber", entityNumber);
        formParams.put("compareDataKeys", compareDataKeys);
        formParams.put("keyFieldsSet", keyFieldsSet);
        // Calls the "batchdatacompare" service of the target account with the login parameters
        // from initTaskParam.
        String response = ApiUtil.getDestAccountData(formParams, this.loginParams, "batchdatacompare");
        CustomApiResult apiResult = JSON.parseObject(response, CustomApiResult.class);
        Map<String, Object> customData = new HashMap<>(4);
        // On failure the task's custom data gets a fail flag and the message, then an exception
        // ends the whole run through the handlers in realExecute.
        if (!apiResult.isStatus()) {
            customData.put("fail", Boolean.TRUE);
            customData.put("failmessage", apiResult.getMessage());
            ExecutorService.getInstance().getObjectFactory().getTaskDao()
                    .updateCustomData(this.taskId, customData);
            String errorCode = apiResult.getErrorCode();
            // Missing form and missing query permission keep the target's message as is; any other
            // error is wrapped in a localized message.
            if (StringUtils.equals(errorCode, "FormNotFound")
                    || StringUtils.equals(errorCode, "NoQueryPerm")) {
                throw new RiccBizException(apiResult.getMessage());
            } else {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("获取目标环境数据失败，%s", "BatchDataCompareTask_2", "sys-ricc-platform", new Object[0]), apiResult.getMessage()));
            }
        }

        // The data is a JSON string of key string to list of record maps, keyed the same way as
        // getKeyFieldsValueToMap.
        String responseData = (String)apiResult.getData();
        Map<String, List<Map<String, Object>>> targetData =
                (Map<String, List<Map<String, Object>>>) JSON.parse(responseData);
        // A null result means the target had no data; then every current record of this batch
        // falls into the no-match branch.
        if (targetData != null) {
            this.targetDataCount += targetData.size();
        }
        return targetData;
    }


    /**
     * 数据比较
     *
     * @param currentCompareDataMap 当前环境数据
     * @param tarCompareDataMap 目标环境数据
     */
    private void executeCompare(Map<String, List<Map<String, Object>>> currentCompareDataMap,
                                Map<String, List<Map<String, Object>>> tarCompareDataMap, int allDataCount) {
        // Reserves allDataCount entry ids on each call and takes one from the head for each
        // current record of this batch.
        long[] compareDataEntryIds = DB.genLongIds("t_ricc_datacompare_entry", allDataCount);
        LinkedList<Long> entryIdList = new LinkedList<>();
        Arrays.stream(compareDataEntryIds).forEach(entryIdList::add);

        // 分别从当前环境数据中，取出一条，并从目标环境取出对应数据，进行字段对比
        for (Map.Entry<String, List<Map<String, Object>>> entry : currentCompareDataMap.entrySet()) {
            String key = entry.getKey();
            // 环境数据
            List<Map<String, Object>> value = entry.getValue();
            // 当前环境数据
            List<Map<String, Object>> currentCompareData = currentCompareDataMap.get(key);
            // 目标环境数据
            List<Map<String, Object>> tarCompareData = new ArrayList<>(4);
            // When the target returned nothing, the empty list leads every record into the
            // no-match branch.
            if (tarCompareDataMap != null) {
                // A key missing on the target gives null here, which the no-match test below also
                // handles.
                tarCompareData = tarCompareDataMap.get(key);
            }
            // Resolves the primary key, number and name property names used to fill the report
            // columns.
            HashMap<String, String> keyFieldsMap = getEntryFields(this.entityNumber);
            for (Map<String, Object> curDataMap : currentCompareData) {
                // LinkedList.remove(0) removes the head in constant time.
                long compareDataEntryId = entryIdList.remove(0);
                Object curDataId = curDataMap.get(keyFieldsMap.get("id"));
                String curDataNumber = (String) curDataMap.get(keyFieldsMap.get("number"));
                // An empty number is stored as a single space.
                curDataNumber = StringUtils.isEmpty(curDataNumber) ? " " : curDataNumber;
                String curDataName = getDataName(keyFieldsMap, curDataMap, curDataNumber);

                // No target match: the record is a difference with empty target columns and no
                // field rows, and hasDifference reports DIFFERENCE for an empty field list.
                if (tarCompareData == null || tarCompareData.isEmpty()) {
                    String suggestMethod = ResManager.loadKDString("根据当前数据中心的数据，在目标数据中心没有匹配到对应的数据，请确认数据的准确性，或到目标环境查看具体情况",
                            "BatchDataCompareTask_1", "sys-ricc-platform", new Object[0]);
                    this.dataCompareResult = new CompareResult(this.dataCompareRptId, compareDataEntryId,
                            completeCompareCount + 1, curDataId, curDataNumber, curDataName,
                            "", "", "",
                            CompareDataResultEnum.DIFFERENCE.getVal(), suggestMethod);
                } else {
                    // More than one target record with the same key cannot be paired, so the
                    // record is a difference without field rows.
                    if (tarCompareData.size() > 1) {
                        String suggestMethod = ResManager.loadKDString("根据当前数据中心的数据，在目标数据中心匹配到多条数据，请确认数据的唯一性，或到目标环境查看具体数据情况",
                                "BatchDataCompareTask_0", "sys-ricc-platform", new Object[0]);
                        this.dataCompareResult = new CompareResult(dataCompareRptId, compareDataEntryId,
                                completeCompareCount + 1, curDataId, curDataNumber, curDataName,
                                "", "", "",
                                CompareDataResultEnum.DIFFERENCE.getVal(), suggestMethod);
                    } else {
                        // Exactly one match: the entry result starts empty and is worked out from
                        // the field rows by hasDifference when saved.
                        Map<String, Object> tarDataMap = tarCompareData.get(0);
                        String tarDataId = FieldCompareResult.convertObjToString(tarDataMap.get(keyFieldsMap.get("id")));
                        String tarDataNumber = (String)tarDataMap.get(keyFieldsMap.get("number"));
                        tarDataNumber = StringUtils.isEmpty(tarDataNumber) ? " " : tarDataNumber;
                        String tarDataName = getDataName(keyFieldsMap, tarDataMap, tarDataNumber);

                        this.dataCompareResult = new CompareResult(dataCompareRptId, compareDataEntryId,
                                completeCompareCount + 1, curDataId, curDataNumber, curDataName,
                                tarDataId, tarDataNumber, tarDataName, "", "");
                        // Starts the field walk at the root with empty display and key prefixes.
                        mapValCompare("", "", entityType, curDataMap, tarDataMap);
                    }
                }

                // 保存比较结果
                saveDataCompareResult(this.dataCompareResult);
                // 比较完成，累加比较完成的数据量
                this.completeCompareCount += 1;
                // Counts the record by the same rule save used to store its result; DIFFERENCE
                // wins over IGNORE.
                if (CompareDataResultEnum.DIFFERENCE == this.dataCompareResult.hasDifference()) {
                    this.differentCount += 1;
                } else if (CompareDataResultEnum.IGNORE == this.dataCompareResult.hasDifference()) {
                    this.ignoreCount += 1;
                }
            }
            // 更新进度
            this.updateProgress(allDataCount);
        }
    }


    /**
     * Basedata takes the zh_CN value of the name map (or a space when absent); other entities fall
     * back to the given number.
     */
    private String getDataName(HashMap<String, String> keyFieldsMap, Map<String, Object> curDataMap,
                               String curDataNumber) {
        String curDataName = curDataNumber;
        if (this.entityType instanceof BasedataEntityType) {
            Object nameMap = curDataMap.get(keyFieldsMap.get("name"));
            if (nameMap instanceof Map) {
                Object name = ((Map) nameMap).get("zh_CN");
                curDataName = name == null ? " " : name.toString();
            }
        }
        return curDataName;
    }

    /**
     * Maps "id", "number" and "name" to property names: basedata uses its number and name
     * properties, bills use the bill number for both; for other types number and name stay null,
     * so their lookups return null and the number becomes " ".
     */
    private HashMap<String, String> getEntryFields(String entityNumber) {
        this.entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        String id = this.entityType.getPrimaryKey().getName();
        String number = null;
        String name = null;
        if (this.entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) this.entityType;
            number = basedataEntityType.getNumberProperty();
            name = basedataEntityType.getNameProperty();
        } else if (this.entityType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) this.entityType;
            number = billEntityType.getBillNo();
            name = number;
        }
        HashMap<String, String> keyFieldsMap = new HashMap<>(4);
        keyFieldsMap.put("id", id);
        keyFieldsMap.put("number", number);
        keyFieldsMap.put("name", name);
        return keyFieldsMap;
    }

    /**
     * Compares two maps of one level field by field, building a display path and a key path: field
     * number under prefix Org and key org gives "Org.Number" and "org.number".
     */
    private void mapValCompare(String preEntityName, String preEntityKey, IDataEntityType entityType,
            Map<String, Object> currentCompareMap, Map<String, Object> tarCompareMap) {
        String[] fields = collectKeys(currentCompareMap, tarCompareMap);
        for (String fieldKey : fields) {
            Object curFieldVal = currentCompareMap.get(fieldKey);
            Object tarFieldVal = tarCompareMap.get(fieldKey);

            // Falls back to the raw key when the display name cannot be resolved.
            String curEntityName = getEntityDisplayName(entityType, fieldKey);
            String curEntityKey = fieldKey;
            // At the root the prefix is empty, so no leading dot is added.
            if (!StringUtils.isEmpty(preEntityName)) {
                curEntityName = preEntityName + "." + curEntityName;
                curEntityKey = preEntityKey + '.' + curEntityKey;
            }

            fieldCompare(curEntityName, curEntityKey, fieldKey, entityType, curFieldVal, tarFieldVal);
        }
    }

    /**
     * Returns the union of both maps' keys, minus keys starting with "$" and "x_id" keys whose "x"
     * is present, sorted by PRIORITIES.
     */
    private String[] collectKeys(Map<String, Object> currentCompareMap, Map<String, Object> tarCompareMap) {
        // 对比字段集合
        HashSet<String> keys = new HashSet<>(currentCompareMap.size() + tarCompareMap.size());
        keys.addAll(currentCompareMap.keySet());
        keys.addAll(tarCompareMap.keySet());
        // 对比字段集合，临时使用
        HashSet<String> finalKeys = keys;

        String prefix = "$";
        keys = (HashSet<String>) keys.stream().filter(key -> {
            if (key.startsWith(prefix)) {
                return false;
            } else if (key.endsWith(BASE_DATA_ID_PROP_SUFFIX)) {
                // 去掉基础资料的id属性，只保留基础资料的简单类型属性
                String bdKey = key.substring(0, key.lastIndexOf(BASE_DATA_ID_PROP_SUFFIX));
                return ! finalKeys.contains(bdKey);
            }
            return true;
        }).collect(Collectors.toSet());
        String[] array = keys.toArray(new String[0]);
        // Arrays.sort on objects is stable, so keys with equal priority keep the order the set
        // gave them.
        Arrays.sort(array, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int p1 = getPriorities(s1);
                int p2 = getPriorities(s2);
                return Integer.compare(p1, p2);
            }

            private int getPriorities(String s1) {
                Integer p1 = PRIORITIES.get(s1);
                // Keys not in the table get the table size, which places them after "entryentity"
                // but before "coordinate".
                return p1 == null ? PRIORITIES.size() : p1;
            }
        });
        return array;
    }

    /**
     * Returns the property's display text for the key, or the key itself when the type is null,
     * the property is unknown or its text is null.
     */
    private String getEntityDisplayName(IDataEntityType entity, String key) {
        if (entity == null) {
            return key;
        }
        IDataEntityProperty property = entity.getProperties().get(key);
        if (property == null) {
            return key;
        }

        String s = FieldValueConverter.toText(property.getDisplayName());
        if (s != null) {
            return s;
        }
        return key;
    }

    /**
     * Order of the checks: blank current, blank target, two maps (recurse), two lists (entry
     * rows), otherwise a scalar compare; a map against a scalar ends in the scalar branch.
     */
    private void fieldCompare(String curEntityName, String curEntityKey, String fieldKey, IDataEntityType entityType,
            Object curFieldVal, Object tarFieldVal) {
        // The ignore decision is made before dispatch, but only the scalar branches and the null
        // handlers use it.
        boolean isIgnore = compareStrategy(curEntityName, curEntityKey, entityType,  fieldKey);
        if (StringUtils.isBlank(curFieldVal)) {
            handleCurrentIsNull(curEntityName, curEntityKey, entityType, tarFieldVal, isIgnore);
        } else if (StringUtils.isBlank(tarFieldVal)) {
            handleTargetIsNull(curEntityName, curEntityKey, entityType, curFieldVal, isIgnore);
        } else if (curFieldVal instanceof Map && tarFieldVal instanceof Map) {
            mapValCompare(curEntityName, curEntityKey, getSubEntityType(entityType, fieldKey),
                    (Map<String, Object>) curFieldVal, (Map<String, Object>) tarFieldVal);
        } else if (curFieldVal instanceof List && tarFieldVal instanceof List) {
            handleEntryEntity(curEntityName, curEntityKey, getSubEntityType(entityType, fieldKey),
                    (List<Map<String, Object>>) curFieldVal, (List<Map<String, Object>>) tarFieldVal);
        } else {
            boolean isEquals;
            // Dates are formatted with milliseconds and stripped of JSON quotes, then compared to
            // the target value's string form.
            if (curFieldVal instanceof Date) {
                // 时间类型统一格式化为字符串后比较
                curFieldVal = JSON.toJSONStringWithDateFormat(curFieldVal, "yyyy-MM-dd HH:mm:ss.SSS",
                    SerializerFeature.EMPTY).replace("\"", "");
                isEquals = curFieldVal.equals(tarFieldVal.toString());
            } else if (curFieldVal instanceof BigDecimal || curFieldVal instanceof Long) {
                // BigDecimal、Long 类型转为字符串后比较
                isEquals = StringUtils.equals(curFieldVal.toString(), tarFieldVal.toString());
            } else {
                isEquals = curFieldVal.equals(tarFieldVal);
            }
            // valueOf maps the equality flag to the matching result value.
            String differentType = CompareDataResultEnum.valueOf(isEquals).getVal();
            // An ignored field is only marked IGNORE when the values differ; equal values keep the
            // equal result.
            if (isIgnore && !isEquals) {
                differentType = CompareDataResultEnum.IGNORE.getVal();
            }

            // The short constructor sets the detail id to 0; save allocates the real detail ids.
            FieldCompareResult fieldCompareResult = new FieldCompareResult(
                    this.dataCompareResult.getEntryId(),
                    curEntityName, curEntityKey, curFieldVal, tarFieldVal, differentType);
            this.dataCompareResult.add(fieldCompareResult);
        }
    }

    /**
     * Returns true when a difference in this field should be reported as ignored instead of as a
     * difference.
     */
    private boolean compareStrategy(String curEntityName, String curEntityKey, IDataEntityType entityType, String fieldKey){
        if (this.isIgnoreCreateInfo) {
            // Reads the root entity's properties, not the nested type passed in.
            DataEntityPropertyCollection properties = this.entityType.getProperties();
            boolean isModifierOrCreator = isModifierOrCreator(curEntityKey, properties);
            if (isModifierOrCreator) {
                return true;
            }
            // 判断是否为修改时间或创建时间字段
            IDataEntityProperty property = properties.get(fieldKey);
            if (property instanceof ModifyDateProp || property instanceof CreateDateProp) {
                return true;
            }
        }
        // Only nested keys are checked; a key that occurs in the list of language values with
        // zh_CN removed is ignored, so only the zh_CN text of multilingual fields is compared.
        if (this.isIgnoreMultilingual && curEntityKey.contains(".")) {
            boolean isIgnore =
                    Arrays.toString(Lang.values()).replace("zh_CN", "").contains(fieldKey);
            if (isIgnore) {
                return true;
            }
        }
        // Inside a basedata sub-map (nested path and its type listed in bdProps) the basedata rule
        // applies; otherwise the key rule applies.
        boolean isBaseDataProp = entityType != null && StringUtils.isNotBlank(curEntityName)
                && this.bdProps.contains(entityType.getName());
        if (isBaseDataProp) {
            // Here only "id" is ignored, and the method returns even when false, so isIgnoreKey is
            // not consulted for basedata sub-fields.
            if (this.isIgnoreBdId) {
                boolean isIgnore = StringUtils.equals(fieldKey, "id");
                return isIgnore;
            }
        } else {
            if (this.isIgnoreKey) {
                // Ignores id, masterid and any key path ending in ".id".
                boolean isIgnore = StringUtils.equals(fieldKey, "id")
                        || StringUtils.equals(fieldKey, "masterid")
                        || curEntityKey.endsWith(".id");

                return isIgnore;
            }
        }
        return false;
    }

    /**
     * "creator.number" splits into "creator" and "number", and "creator" is a creator property, so
     * it is ignored; "creator.name" is excluded up front and stays compared.
     */
    private static boolean isModifierOrCreator(String curEntityKey,
                                               DataEntityPropertyCollection properties) {
        boolean isModifierOrCreator = false;
        if (curEntityKey.contains(".") && !curEntityKey.endsWith(".name")) {
            String[] entityKeys = curEntityKey.split("\\.");
            for (String entityKey : entityKeys) {
                IDataEntityProperty prop = properties.get(entityKey);
                if (prop instanceof ModifierProp || prop instanceof CreaterProp) {
                    isModifierOrCreator = true;
                }
            }
        }
        return isModifierOrCreator;
    }

    /**
     * Current is blank: both blank gives a no-difference row with two empty values; a target map
     * or list is walked against an empty side so each target sub-field is reported; a target
     * scalar is a difference or ignore.
     */
    private void handleCurrentIsNull(String fieldDisplayName, String fieldDisplayKey, IDataEntityType entityType,
            Object tarFieldVal, boolean isIgnore) {
        if (StringUtils.isBlank(tarFieldVal)) {
            tarFieldVal = "";

            FieldCompareResult fieldCompareResult = new FieldCompareResult(this.dataCompareResult.getEntryId(),
                        fieldDisplayName, fieldDisplayKey, "",
                        tarFieldVal, CompareDataResultEnum.NO_DIFFERENCE.getVal());
            this.dataCompareResult.add(fieldCompareResult);
        } else if (tarFieldVal instanceof Map) {
            mapValCompare(fieldDisplayName, fieldDisplayKey, getSubEntityType(entityType, fieldDisplayKey),
                    Collections.emptyMap(), (Map<String, Object>) tarFieldVal);
        } else if (tarFieldVal instanceof List) {
            handleEntryEntity(fieldDisplayName, fieldDisplayKey, getSubEntityType(entityType, fieldDisplayKey),
                    Collections.emptyList(), (List<Map<String, Object>>) tarFieldVal);
        } else {
            String differentType = CompareDataResultEnum.DIFFERENCE.getVal();
            if (isIgnore) {
                differentType = CompareDataResultEnum.IGNORE.getVal();
            }
            FieldCompareResult fieldCompareResult = new FieldCompareResult(this.dataCompareResult.getEntryId(),
                    fieldDisplayName, fieldDisplayKey, "",
                    tarFieldVal, differentType);
            this.dataCompareResult.add(fieldCompareResult);
        }
    }


    /**
     * Mirror of handleCurrentIsNull for a blank target: maps and lists are walked against an empty
     * side, scalars give a difference or ignore row with an empty target value.
     */
    private void handleTargetIsNull(String curEntityName, String curEntityKey, IDataEntityType entityType,
            Object curFieldVal, boolean isIgnore) {
        Map<String, Object> currentFieldMap = new HashMap<>(4);
        if (curFieldVal instanceof Map) {
            mapValCompare(curEntityName, curEntityKey,
                    getSubEntityType(entityType, curEntityKey),
                    (Map<String, Object>) curFieldVal, Collections.emptyMap());
        } else if (curFieldVal instanceof List) {
            handleEntryEntity(curEntityName, curEntityKey,
                    getSubEntityType(entityType, curEntityKey),
                    (List<Map<String, Object>>) curFieldVal, Collections.emptyList());
        } else {
            String differentType = CompareDataResultEnum.DIFFERENCE.getVal();
            if (isIgnore) {
                differentType = CompareDataResultEnum.IGNORE.getVal();
            }
            FieldCompareResult fieldCompareResult = new FieldCompareResult(
                    this.dataCompareResult.getEntryId(),
                    curEntityName, curEntityKey, curFieldVal,
                    "", differentType);
            this.dataCompareResult.add(fieldCompareResult);
        }
    }

    /**
     * Pairs entry rows by position; rows beyond the shorter list are compared against an empty
     * map. With 3 current rows and 1 target row, row 1 is compared pairwise and rows 2 and 3
     * against empty maps.
     */
    private void handleEntryEntity(String curEntityName, String curEntityKey, IDataEntityType entityType,
            List<Map<String, Object>> current, List<Map<String, Object>> target){
        int srcSize = current.size();
        int targetSize = target.size();
        int index = 0;
        int maxSize = Math.max(srcSize, targetSize);
        if (srcSize > targetSize) {
            for (Map<String, Object> targetMap : target) {
                index++;
                Map<String, Object> srcMap = current.get(index - 1);
                // Only the display path gets the row index, such as "Entries[1]"; the key path
                // stays without an index.
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey,
                        entityType, srcMap, targetMap);
            }
            // index continues from the paired rows, so the leftover rows are numbered after them.
            for (int i = index; i < maxSize; i++) {
                index++;
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey,
                    entityType, current.get(index - 1), Collections.emptyMap());
            }
        } else {
            for (Map<String, Object> srcMap : current) {
                index++;
                Map<String, Object> targetMap = target.get(index - 1);
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey,
                        entityType, srcMap, targetMap);
            }
            for (int i = index; i < maxSize; i++) {
                index++;
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey,
                    entityType, Collections.emptyMap(), target.get(index - 1));
            }
        }
    }

    /**
     * "Entries" with index 2 gives "Entries[2]"; an empty name gives "[2]".
     */
    private String generatePrefix(String curEntityName, int index){
        StringBuilder s = new StringBuilder();
        if (curEntityName.length() == 0) {
            s.append('[').append(index).append(']');
        } else {
            s.append(curEntityName);
            s.append('[').append(index).append(']');
        }
        return s.toString();
    }

    /**
     * Basedata resolves to the referenced entity's type and entries to their row type; anything
     * else gives null, which getEntityDisplayName and compareStrategy handle by falling back or
     * skipping type checks.
     */
    private IDataEntityType getSubEntityType(IDataEntityType entityType, String fieldKey) {
        if (entityType == null) {
            return null;
        }
        Object property = entityType.getProperties().get(fieldKey);
        if (property == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            String entityId = ((BasedataProp) property).getBaseEntityId();
            return EntityMetadataCache.getDataEntityType(entityId);
        } else if (property instanceof EntryProp) {
            return ((EntryProp) property).getItemType();
        }
        return null;
    }


    /**
     * Display order of compared fields: each put takes the current size, so id is 0, entryid 1 and
     * so on up to entryentity at 10, while coordinate sorts last.
     */
    private static final HashMap<String, Integer> PRIORITIES = new HashMap<>(16);

    // 静态初始化块，用于向map中添加数据
    static {
        PRIORITIES.put("id", 0);
        PRIORITIES.put("entryid", PRIORITIES.size());
        PRIORITIES.put("detailid", PRIORITIES.size());
        PRIORITIES.put("number", PRIORITIES.size());
        PRIORITIES.put("name", PRIORITIES.size());
        PRIORITIES.put("title", PRIORITIES.size());
        PRIORITIES.put("full_name", PRIORITIES.size());
        PRIORITIES.put("type", PRIORITIES.size());
        PRIORITIES.put("version", PRIORITIES.size());
        PRIORITIES.put("modifytime", PRIORITIES.size());
        PRIORITIES.put("entryentity", PRIORITIES.size());
        PRIORITIES.put("coordinate", Integer.MAX_VALUE - 100);
    }

    /**
     * 比较结果
     */
    static class CompareResult {

        /**
         * The eleven placeholders match the order of the array built in save.
         */
        public static final String ENTRY_SQL =
                "INSERT INTO T_RICC_DATACOMPARE_ENTRY"
                        + " (FID, FENTRYID, FSEQ, FCURDATAID, FCURDATANUMBER, FCURDATANAME, "
                        + "FTARDATAID, FTARDATANUMBER, FTARDATANAME,"
                        + " FENTRYRESULT, FSUGGESTMETHOD)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        /**
         * Holds the report id, so every entry row points to its report.
         */
        private long fid;
        private final long fEntryId;
        private final int fSeq;
        private final Object fCurDataId;
        private final String fCurDataNumber;
        private final String fCurDataName;
        private final Object fTarDataId;
        private final String fTarDataNumber;
        private final String fTarDataName;
        private final String fEntryResult;
        private String fSuggestMethod = "";
        /**
         * Filled only through add, which numbers the rows.
         */
        public final List<FieldCompareResult> fieldResults = new ArrayList<>();

        public CompareResult(long fid, long fEntryId, int fSeq, Object fCurDataId,
                String fCurDataNumber, String fCurDataName, Object fTarDataId,
                String fTarDataNumber, String fTarDataName, String fEntryResult, String fSuggestMethod) {
            this.fid = fid;
            this.fEntryId = fEntryId;
            this.fSeq = fSeq;
            this.fCurDataId = fCurDataId;
            this.fCurDataNumber = fCurDataNumber;
            this.fCurDataName = fCurDataName;
            this.fTarDataId = fTarDataId;
            this.fTarDataNumber = fTarDataNumber;
            this.fTarDataName = fTarDataName;
            this.fEntryResult = fEntryResult;
            this.fSuggestMethod = fSuggestMethod;
        }

        public long getFid() {
            return fid;
        }

        public void setFid(long fid) {
            this.fid = fid;
        }

        public long getEntryId() {
            return fEntryId;
        }

        public int getSeq() {
            return fSeq;
        }

        public Object getCurDataId() {
            return fCurDataId;
        }

        public String getCurDataNumber() {
            return fCurDataNumber;
        }

        /**
         * A null name is stored as an empty string.
         */
        public String getCurDataName() {
            return fCurDataName == null ? "" : fCurDataName;
        }

        public Object getTarDataId() {
            return fTarDataId;
        }

        public String getTarDataNumber() {
            return fTarDataNumber;
        }

        public String getTarDataName() {
            return fTarDataName == null ? "" : fTarDataName;
        }

        public String getEntryResult() {
            return fEntryResult;
        }

        public String getSuggestMethod() {
            return fSuggestMethod;
        }

        public List<FieldCompareResult> getFieldResults() {
            return fieldResults;
        }

        /**
         * Any DIFFERENCE field wins; otherwise any IGNORE field gives IGNORE; otherwise
         * NO_DIFFERENCE. An empty list gives DIFFERENCE, which covers the no-match and multi-match
         * records.
         */
        public CompareDataResultEnum hasDifference() {
            boolean hasIgnore = false;
            List<FieldCompareResult> fieldResultsList = getFieldResults();
            if (!fieldResultsList.isEmpty()) {
                for (FieldCompareResult f : fieldResultsList) {
                    String differentType = f.getDifferentType();
                    if (differentType.equals(CompareDataResultEnum.DIFFERENCE.getVal())) {
                        return CompareDataResultEnum.DIFFERENCE;
                    }
                    if (differentType.equals(CompareDataResultEnum.IGNORE.getVal())) {
                        hasIgnore = true;
                    }
                }
                if (hasIgnore) {
                    return CompareDataResultEnum.IGNORE;
                }
                return CompareDataResultEnum.NO_DIFFERENCE;
            } else {
                return CompareDataResultEnum.DIFFERENCE;
            }
        }

        /**
         * Sequence numbers are 1-based in insertion order, so the third added field gets 3.
         */
        public void add(FieldCompareResult fieldCompareResult){
            fieldCompareResult.setSeq(this.getFieldResults().size() + 1);
            this.fieldResults.add(fieldCompareResult);
        }

        /**
         * Inserts the entry row with the result computed now, then, if fields exist, allocates one
         * detail id per field row and batch-inserts them; 3 field rows take 3 new ids.
         */
        public void save() {
            Object[] params = new Object[] {
                    this.getFid(), this.getEntryId(), this.getSeq(), this.getCurDataId(),
                    this.getCurDataNumber(), this.getCurDataName(), this.getTarDataId(),
                    this.getTarDataNumber(), this.getTarDataName(),
                    this.hasDifference().getVal(), this.getSuggestMethod()
            };
            DB.execute(BatchDataCompareTask.DB_SYS, ENTRY_SQL, params);
            if (this.fieldResults.isEmpty()) {
                return;
            }
            int filedSize = this.fieldResults.size();
            long[] subEntryIds = DB.genLongIds("t_ricc_datacompare_sentry", filedSize);
            List<Object[]> fieldResultParams = new ArrayList<>(filedSize);
            for (int i = 0; i < this.fieldResults.size(); i++) {
                FieldCompareResult fieldResult = this.fieldResults.get(i);
                // The detail id comes from the freshly allocated array, not from the field
                // object's own detail id.
                fieldResultParams.add(new Object[] {fieldResult.getEntryId(), subEntryIds[i],
                        fieldResult.getSeq(), fieldResult.getFieldName(),
                        fieldResult.getFieldKey(), fieldResult.getCurrentValue(),
                        fieldResult.getTargetValue(),
                        fieldResult.getDifferentType()
                });
            }
            DB.executeBatch(BatchDataCompareTask.DB_SYS, FieldCompareResult.SUB_ENTRY_SQL, fieldResultParams);
        }
    }

    /**
     * 字段对比比较结果
     */
    static class FieldCompareResult {

        public static final String TABLE_NAME =
                "t_ricc_datacompare_sentry";

        /**
         * The eight placeholders match the order of each array built in CompareResult.save.
         */
        public static final String SUB_ENTRY_SQL =
                "INSERT INTO T_RICC_DATACOMPARE_SENTRY"
                        + " (FENTRYID, FDETAILID, FSEQ, FFIELDNAME, FFIELDKEY, FCURRENTVALUE, "
                        + " FTARGETVALUE, FDIFFERENTTYPE ) values (?, ?, ?, ?, ?, ?, ?, ?);";

        private final long fEntryId;
        private final long fDetailId;
        /**
         * Set by CompareResult.add, so it is not final.
         */
        private int fSeq;
        private final String fFieldName;
        private final String fFieldKey;
        private final Object fCurrentValue;
        private final Object fTargetValue;
        private final String fDifferentType;

        public FieldCompareResult(long fEntryId, long fDetailId, String fFieldName,
                String fFieldKey, Object fCurrentValue, Object fTargetValue,
                String fDifferentType) {
            this.fEntryId = fEntryId;
            this.fDetailId = fDetailId;
            this.fFieldName = fFieldName;
            this.fFieldKey = fFieldKey;
            // Both values are stored as strings cut to VAL_MAX_SIZE; null becomes "".
            this.fCurrentValue = preDealVal(fCurrentValue);
            this.fTargetValue = preDealVal(fTargetValue);
            this.fDifferentType = fDifferentType;
        }

        /**
         * 预先处理值。若超过最大长度，则截取字符串
         * @param o Object值
         * @return 处理后的值
         */
        private Object preDealVal(Object o) {
            // Turns the value into text first, then keeps at most VAL_MAX_SIZE characters.
            String valStr = convertObjToString(o);
            if (valStr.length() > VAL_MAX_SIZE) {
                return valStr.substring(0, VAL_MAX_SIZE);
            } else {
                return valStr;
            }
        }

        /**
         * Object对象转换为String
         * @param o Object对象
         * @return 转换后的String字符串
         */
        public static String convertObjToString(Object o) {
            // Also used for the target record id in executeCompare; null becomes "".
            return o == null ? "" : o.toString();
        }

        /**
         * Delegates with detail id 0; the stored detail id is assigned in save.
         */
        public FieldCompareResult(long fEntryId, String fFieldName,
                String fFieldKey, Object fCurrentValue, Object fTargetValue,
                String fDifferentType) {
            this(fEntryId, 0, fFieldName, fFieldKey, fCurrentValue, fTargetValue, fDifferentType);
        }

        public long getDetailId() {
            return fDetailId;
        }

        public int getSeq() {
            return fSeq;
        }

        public void setSeq(int fSeq) {
            this.fSeq = fSeq;
        }

        public String getFieldName() {
            return fFieldName;
        }

        public String getFieldKey() {
            return fFieldKey;
        }

        public String getDifferentType() {
            return fDifferentType;
        }

        public long getEntryId() {
            return fEntryId;
        }

        public Object getCurrentValue() {
            return fCurrentValue;
        }

        public Object getTargetValue() {
            return fTargetValue;
        }
    }
}
