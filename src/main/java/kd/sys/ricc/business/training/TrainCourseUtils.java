package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sys.ricc.business.training.task.JoinToCourseListTask;
import kd.sys.ricc.common.entity.Course;
import kd.sys.ricc.common.entity.CourseList;
import kd.sys.ricc.common.entity.LearningRecord;
import kd.sys.ricc.common.entity.MyCourse;
import kd.sys.ricc.common.entity.ViewCourse;

import org.apache.commons.collections.CollectionUtils;

/**
 * 实施培训课程工具类
 *
 */
public class TrainCourseUtils {

    private final static Log log = LogFactory.getLog(TrainCourseUtils.class);
    /**
     * Snapshot of role id (as a string) to the set of enabled user ids last seen for that role. It
     * is loaded once by getRoleUserMap and then changed in place with put by the getRoleUsers
     * overloads and by updateRoleUserMap. It is volatile so the double-checked load in
     * getRoleUserMap publishes the loaded map to other threads.
     */
    private static volatile Map<String, Set<Long>> roleUserMap = null;

    /**
     * 同步课程列表
     * 1、获取云端自定义学习清单列表，列表更新；
     * 2、对应修改课程指派列表名称；
     * 3、获取云端自定义学习清单课程列表，课程更新，双向删除；
     * 4、学员学习记录同步。
     */
    public static CustomApiResult<String> syncCourseList() {
        // Starts as a success result. A remote-call failure in a sub-step sets status false and
        // the remote error code on this same object before it throws, so the catch below can keep
        // that code.
        CustomApiResult<String> result = CustomApiResult.success(ResManager.loadKDString("同步成功。", "TrainCourseUtils_0", "sys-ricc-platform", new Object[0]));
        // All four steps share one requiresNew transaction, so a failure in any of them rolls back
        // the saves and deletes of the steps before it. The order matters: assignments are matched
        // against the course lists the first step just wrote, courses are fetched for those lists,
        // and learning details are pruned against the courses that remain.
        try (TXHandle tx = TX.requiresNew("syncCourseList")) {
            try {
                syncCloudCourseList(result);
                syncAssignRecord();
                syncCloudCourse(result);
                syncLearningRecord();
            } catch (Exception ex) {
                tx.markRollback();
                log.error("TrainCourseUtils_syncCourseList", ex);
                result.setStatus(false);
                result.setMessage(ResManager.loadKDString("同步失败。", "TrainCourseUtils_1", "sys-ricc-platform", new Object[0]));
                // An error code already copied from the remote reply is kept. Only failures that
                // carry no code, such as a null reply or a local exception, fall back to 1001.
                if (StringUtils.isEmpty(result.getErrorCode())) {
                    result.setErrorCode("1001");
                }
            }
        }
        return result;
    }

    /**
     * 获取云端学习清单列表，维护云星瀚中的学习清单
     *
     * @param result 返回值
     */
    private static void syncCloudCourseList(CustomApiResult<String> result) {
        // Request parameters start empty; addEnvParam adds the environment values that every call
        // to the remote service needs.
        Map<String, String> param = new HashMap<>(16);
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(param, "/space-checklist");
        // Treats a null reply as a failure too. A reply that carries an error status records its
        // errorCode on result, and both cases throw so that syncCourseList rolls back.
        if (checkIsInvokeFail(jsonObject)) {
            if (jsonObject == null) {
                throw new KDBizException("/space-checklist result is null");
            }
            Object errorCode = jsonObject.get("errorCode");
            result.setStatus(false);
            result.setErrorCode(String.valueOf(errorCode));
            throw new KDBizException(jsonObject.getString("message"));
        }
        // 组装成 data 数据列表
        JSONArray data = jsonObject.getJSONArray("data");
        // Remote course lists keyed by their remote id; if the same id appears twice, the later
        // entry wins.
        Map<String, JSONObject> dataMap = new HashMap<>(16);
        for (int i = 0; i < data.size(); i++) {
            JSONObject dataObject = data.getJSONObject(i);
            dataMap.put(dataObject.getString("id"), dataObject);
        }
        // 获取当前的数据列表转为 Map
        DynamicObject[] courseLists = BusinessDataServiceHelper.load("ricc_courselist", "courselistid, name, desc", null);
        // Local course lists keyed by courselistid, the remote id they were created from; on
        // duplicate ids the last one loaded is kept.
        Map<String, DynamicObject> courseListMap = Arrays.stream(courseLists).collect(Collectors.toMap(e -> e.getString("courselistid"), e -> e, (n1, n2) -> n2));
        // 更新数据列表
        List<DynamicObject> toSaveList = courseListMap.entrySet().stream().filter(e -> dataMap.containsKey(e.getKey())).map(e -> {
            JSONObject dataObject = dataMap.get(e.getKey());
            DynamicObject courseList = e.getValue();
            courseList.set("name", dataObject.getString("title"));
            courseList.set("desc", dataObject.getString("recommendation"));
            return courseList;
        }).collect(Collectors.toList());
        if (toSaveList.size() != 0) {
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        }
        // 剩余新增的数据列表
        List<String> dataListIds = new ArrayList<>(dataMap.keySet());
        List<String> courseListIds = new ArrayList<>(courseListMap.keySet());
        // Remote ids with no local row become new lists. Example: local {A, B} and remote {B, C}
        // give B updated, C added and A deleted below.
        dataListIds.removeAll(courseListIds);
        // 新增数据列表
        toSaveList = dataListIds.stream().map(e -> {
            JSONObject dataObject = dataMap.get(e);
            DynamicObject courseList = BusinessDataServiceHelper.newDynamicObject("ricc_courselist");
            courseList.set("courselistid", e);
            courseList.set("name", dataObject.getString("title"));
            // A new list takes its number from the code rule for ricc_courselist, evaluated
            // against the partly filled object.
            courseList.set("number", CodeRuleServiceHelper.getNumber("ricc_courselist", courseList, null));
            courseList.set("desc", dataObject.getString("recommendation"));
            return courseList;
        }).collect(Collectors.toList());
        if (toSaveList.size() != 0) {
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        }
        // 剩余删除的数据列表
        dataListIds = new ArrayList<>(dataMap.keySet());
        courseListIds = new ArrayList<>(courseListMap.keySet());
        // Local ids that the remote no longer returns are the ones to delete; both id lists are
        // rebuilt because removeAll above changed dataListIds.
        courseListIds.removeAll(dataListIds);
        // 删除被删除掉的自定义学习清单
        QFilter qFilter = new QFilter("courselistid", "in", courseListIds);
        // delete keeps calling the delete service while each call reports 5000 removed rows, so
        // large filters are deleted in full.
        delete("ricc_courselist", qFilter.toArray());
    }

    /**
     * 同步课程指派列表名称
     */
    private static void syncAssignRecord() {
        // Reads every course list, which includes the rows the previous step saved in this
        // transaction, and maps internal id to name.
        Map<Object, DynamicObject> courseList = BusinessDataServiceHelper.loadFromCache("ricc_courselist", null);
        Map<Long, String> courseListMap = courseList.values().stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (n1, n2) -> n2));
        DynamicObject[] courseAssigns = BusinessDataServiceHelper.load("ricc_courseassign", "name, courselist", null); // 所有指派数据
        // Assignments keyed by the internal id of their course list. With more than one assignment
        // for a list, only the last one loaded is kept here and renamed.
        Map<Long, DynamicObject> assignMap = Arrays.stream(courseAssigns).collect(Collectors.toMap(e -> e.getLong("courselist_id"), e -> e, (n1, n2) -> n2));
        // 修改
        List<DynamicObject> toSaves = assignMap.entrySet().stream().filter(e -> courseListMap.containsKey(e.getKey())).map(e -> {
            DynamicObject assign = e.getValue();
            assign.set("name", courseListMap.get(e.getKey()));
            return assign;
        }).collect(Collectors.toList());
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        // 新增，获取新增的课程清单id
        List<Long> courseListIds = new ArrayList<>(courseListMap.keySet());
        List<Long> assignCourseListIds = new ArrayList<>(assignMap.keySet());
        // Lists with no assignment get a new one with no trainees, so that every course list has
        // an assignment record.
        courseListIds.removeAll(assignCourseListIds);

        toSaves = courseListIds.stream().map(e -> {
            DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("ricc_courseassign");
            assign.set("number", CodeRuleServiceHelper.getNumber("ricc_courseassign", assign, null));
            assign.set("name", courseListMap.get(e));
            assign.set("courselist", e);
            assign.set("traineecount", 0);
            return assign;
        }).collect(Collectors.toList());
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        // 删除，获取已删除的指派课程清单
        courseListIds = new ArrayList<>(courseListMap.keySet());
        assignCourseListIds = new ArrayList<>(assignMap.keySet());
        // Assignments whose list id is no longer among the course lists are removed; for example,
        // this covers lists deleted by syncCloudCourseList earlier in the same transaction.
        assignCourseListIds.removeAll(courseListIds);

        QFilter qFilter = new QFilter("courselist", "in", assignCourseListIds);
        delete("ricc_courseassign", qFilter.toArray());
    }

    /**
     * 同步自定义学习清单里的课程
     *
     * @param result 返回值
     */
    private static void syncCloudCourse(CustomApiResult<String> result) {
        Map<Object, DynamicObject> courseList = BusinessDataServiceHelper.loadFromCache("ricc_courselist", null);
        Map<String, DynamicObject> courseListMap = courseList.values().stream().collect(Collectors.toMap(e -> e.getString("courselistid"), e -> e, (n1, n2) -> n2));
        // 获取云端数据
        Map<String, JSONObject> cloudCourseMap = courseListMap.keySet().stream().map(e -> {
            Map<String, String> param = new HashMap<>(16);
            param.put("id", e);
            TrainInterfaceUtils.addEnvParam(param, true, true);
            JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(param, "/space-checklist/items");
            if (checkIsInvokeFail(jsonObject)) {
                if (jsonObject == null) {
                    throw new KDBizException("/space-checklist/items result is null");
                }
                Object errorCode = jsonObject.get("errorCode");
                result.setStatus(false);
                result.setErrorCode(String.valueOf(errorCode));
                throw new KDBizException(jsonObject.getString("message"));
            }
            return jsonObject.getJSONObject("data");
        }).collect(Collectors.toMap(e -> e.getString("id"), e -> e, (n1, n2) -> n2));

        /**
         * 获取当前的数据列表转为 Map
         * Map<课程清单id, Map<课程id, 课程>>
         */
        String fields = "courseid, number, name, type, time, url, courselist, videoid, sourcetype";
        DynamicObject[] courses = BusinessDataServiceHelper.load("ricc_course", fields, null);
        Map<String, Map<String, DynamicObject>> courseMap = new HashMap<>(16);
        List<Long> hasDeleteList = new ArrayList<>(16);
        // Groups local courses by the remote id of their list. A course whose courselist reference
        // loads as null is kept under key "0" and its raw courselist_id is recorded for deletion
        // below.
        Arrays.stream(courses).forEach(e -> {
            DynamicObject list = e.getDynamicObject("courselist");
            String courseListId;
            if (list == null) {
                hasDeleteList.add(e.getLong("courselist_id"));
                courseListId = "0";
            } else {
                courseListId = list.getString("courselistid");
            }
            Map<String, DynamicObject> map = courseMap.computeIfAbsent(courseListId, k -> new HashMap<>(16));
            map.put(e.getString("courseid"), e);
        });
        List<DynamicObject> toUpdates = new ArrayList<>(16);
        List<DynamicObject> toAdds = new ArrayList<>(16);
        List<Long> toDeletes = new ArrayList<>(16);
        // For each remote list, walks category[].items[]. An item whose id matches an existing
        // course in that list updates it; any other item becomes a new course linked to the list's
        // internal id.
        cloudCourseMap.forEach((key, value) -> {
            Map<String, DynamicObject> map = courseMap.getOrDefault(key, new HashMap<>(16));
            DynamicObject courseListInfo = courseListMap.get(key);
            List<String> cloudCourseList = new ArrayList<>(16);
            JSONArray categories = value.getJSONArray("category");
            for (int i = 0; i < categories.size(); i++) {
                JSONObject category = categories.getJSONObject(i);
                JSONArray items = category.getJSONArray("items");
                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String itemId = item.getString("id");
                    DynamicObject course = map.get(itemId);
                    if (course == null) {
                        course = BusinessDataServiceHelper.newDynamicObject("ricc_course");
                        course.set("courseid", itemId);
                        course.set("number", CodeRuleServiceHelper.getNumber("ricc_course", course, null));
                        course.set("courselist", courseListInfo.getLong("id"));
                        toAdds.add(course);
                    } else {
                        toUpdates.add(course);
                    }
                    // Field mapping from the remote item: title to name, sourceType to type, num
                    // to time, resourceType to sourcetype, url to url, and resourceId to videoid.
                    // The same mapping is used for new and existing courses.
                    course.set("name", item.getString("title"));
                    course.set("type", item.getString("sourceType"));
                    course.set("time", item.getString("num"));
                    course.set("sourcetype", item.getString("resourceType"));
                    course.set("url", item.getString("url"));
                    course.set("videoid", item.getString("resourceId"));
                    cloudCourseList.add(itemId);
                }
            }
            // Local courses in this list whose course id no longer appears among the remote items
            // are marked for deletion by their internal id.
            List<String> courseListIds = new ArrayList<>(map.keySet());
            courseListIds.removeAll(cloudCourseList);
            courseListIds.forEach(e -> {
                DynamicObject course = map.get(e);
                toDeletes.add(course.getLong("id"));
            });
        });
        // Updates and new courses are saved as two separate batches.
        if (toUpdates.size() != 0) {
            SaveServiceHelper.save(toUpdates.toArray(new DynamicObject[0]));
        }
        if (toAdds.size() != 0) {
            SaveServiceHelper.save(toAdds.toArray(new DynamicObject[0]));
        }
        QFilter qFilter = new QFilter("id", "in", toDeletes);
        delete("ricc_course", qFilter.toArray());
        // Removes the courses whose course list no longer loads, using the ids collected while
        // grouping.
        qFilter = new QFilter("courselist", "in", hasDeleteList);
        delete("ricc_course", qFilter.toArray());
    }

    private static void syncLearningRecord() {
        // Learning details that point at a course which no longer exists are deleted first. Then
        // every assignment is recomputed with role messages switched on, which adds details for
        // new courses and removes details for users who are no longer assigned.
        Map<Object, DynamicObject> courses = BusinessDataServiceHelper.loadFromCache("ricc_course", null);
        QFilter qFilter = new QFilter("course", "not in", courses.keySet());
        delete("ricc_learningdetail", qFilter.toArray());
        Map<Object, DynamicObject> courseAssignMap = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", null);
        updateCourseDetail(true, courseAssignMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 校验是否调用失败
     *
     * @param jsonObject 返回值
     * @return boolean 是否失败
     */
    public static boolean checkIsInvokeFail(JSONObject jsonObject) {
        // The reply is a failure if it is null, if code is present and not "200", or if errorCode
        // is present and not "0". Examples: {"code":"200","errorCode":"0"} and {} both pass, while
        // {"errorCode":"5"} fails.
        if (jsonObject == null) {
            return true;
        }
        String code = jsonObject.getString("code");
        if (StringUtils.isNotEmpty(code) && !"200".equals(code)) {
            return true;
        }
        String errorCode = jsonObject.getString("errorCode");
        return StringUtils.isNotEmpty(errorCode) && !"0".equals(errorCode);
    }

    /**
     * 移交权限
     *
     * @param kdCloudUId 金蝶云id
     */
    public static CustomApiResult<String> transferPerm(String kdCloudUId) {
        // Posts the given uid to /space-checklist/transfer. Failures are returned as a fail result
        // rather than thrown; a null reply uses code 1001, otherwise the remote errorCode is used.
        Map<String, String> param = new HashMap<>(16);
        param.put("uid", kdCloudUId);
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doPostHttp(param, "/space-checklist/transfer");
        if (checkIsInvokeFail(jsonObject)) {
            if (jsonObject == null) {
                return CustomApiResult.fail("1001", ResManager.loadKDString("移交失败。", "TrainCourseUtils_2",
                        "sys-ricc-platform", new Object[0]));
            }
            log.error("TrainCourseUtils_transferPerm: {}", jsonObject.getString("message"));
            Object errorCode = jsonObject.get("errorCode");
            return CustomApiResult.fail(String.valueOf(errorCode), ResManager.loadKDString("移交失败。", "TrainCourseUtils_2",
                    "sys-ricc-platform", new Object[0]));
        }
        log.info("TrainCourseUtils_transferPerm: {}", jsonObject.toJSONString());
        return CustomApiResult.success(ResManager.loadKDString("移交成功。", "TrainCourseUtils_3", "sys-ricc-platform", new Object[0]));
    }

    /**
     * 获取云端的用户的数据
     *
     * @param courseList 课程清单列表
     * @param uid        金蝶云uid
     * @return {@link List<LearningRecord>} 课程
     */
    public static List<LearningRecord> getCloudLearnRecords(DynamicObject courseList, String uid) {
        // Incremental form: only records that changed since the last successful fetch for this
        // list and uid are requested.
        return getCloudLearnRecords(courseList, uid, true);
    }

    /**
     * 获取云端的用户的数据
     *
     * @param courseList 课程清单列表
     * @param uid        金蝶云uid
     * @param increment  是否增量
     * @return {@link List<LearningRecord>} 课程
     */
    public static List<LearningRecord> getCloudLearnRecords(DynamicObject courseList, String uid,
                                                            boolean increment) {
        List<LearningRecord> learningRecords = new ArrayList<>(16);
        Map<String, String> param = new HashMap<>(16);
        param.put("id", courseList.getString("courselistid"));
        param.put("uid", uid);
        // Pages hold up to 100 records. The from parameter is added only when a previous
        // successful fetch left a stored time, so the first fetch for a list and uid is a full
        // one.
        param.put("pageSize", "100");
        if (increment) {
            String invokeTime = getInvokeTime(courseList.getLong("id"), uid);
            if (StringUtils.isNotEmpty(invokeTime)) {
                param.put("from", invokeTime);
            }
        }
        TrainInterfaceUtils.addEnvParam(param, true, true);
        // The time is captured before the first page is requested, so the stored start point is
        // never later than the start of this fetch.
        Date date = new Date();
        CustomApiResult<Boolean> result;
        int i = 1;
        // Requests pages 1, 2, 3 and so on. It stops when a page is marked last or when a call
        // fails. Records from pages read before a failure are still returned.
        while (true) {
            result = getSinglePageCloudLearnRecords(param, learningRecords, i);
            if (result.isStatus() && !result.getData()) {
                i++;
            } else {
                break;
            }
        }
        // The stored time moves forward only when the final page call succeeded, so a failed run
        // is fetched again from the old start point next time.
        if (result.isStatus()) {
            updateInvokeTime(courseList.getLong("id"), uid, date);
        }
        return learningRecords;
    }

    /**
     * 获取云端的用户的单页数据
     *
     * @param param           参数
     * @param learningRecords 学习记录
     * @param pageIndex       当前页索引
     * @return {@link CustomApiResult<Boolean>} 是否最后一页
     */
    private static CustomApiResult<Boolean> getSinglePageCloudLearnRecords(Map<String, String> param,
                                                                           List<LearningRecord> learningRecords, int pageIndex) {
        // Works on a copy so that pageIndex is not written into the parameter map shared across
        // pages.
        Map<String, String> tmp = new HashMap<>(param);
        tmp.put("pageIndex", String.valueOf(pageIndex));
        JSONObject jsonObject = TrainInterfaceUtils.doGetHttp(tmp, "/space-checklist/learn-records");
        // A failed call returns fail, which ends the caller's paging loop and leaves the stored
        // time unchanged.
        if (checkIsInvokeFail(jsonObject)) {
            log.error("TrainCourseUtils_getCloudLearnRecords" + (jsonObject == null ? "" :
                    jsonObject.getString("message")));
            return CustomApiResult.fail("1001", "getRecordError");
        }
        Boolean last = jsonObject.getBoolean("last");
        JSONArray dataList = jsonObject.getJSONArray("data");
        // 数据为空
        if (dataList == null) {
            if (last) {
                return CustomApiResult.success(true);
            } else {
                return CustomApiResult.fail("1002", "getRecordDataError");
            }
        }
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject dataObject = dataList.getJSONObject(i);
            LearningRecord learningRecord = new LearningRecord();
            learningRecord.setItemId(dataObject.getString("itemId"));
            learningRecord.setUid(dataObject.getString("uid"));
            // status, finishedAt and lastVisitAt are set only when the reply contains them, so
            // absent fields leave the LearningRecord's own values untouched.
            Object status = dataObject.get("status");
            if (status != null) {
                learningRecord.setStatus(dataObject.getInteger("status"));
            }
            Object finishedAt = dataObject.get("finishedAt");
            if (finishedAt != null) {
                learningRecord.setFinishedAt(dataObject.getLong("finishedAt"));
            }
            Object lastVisitAt = dataObject.get("lastVisitAt");
            if (lastVisitAt != null) {
                learningRecord.setLastVisitAt(dataObject.getLong("lastVisitAt"));
            }
            learningRecords.add(learningRecord);
        }
        // The success payload is the last flag: false tells getCloudLearnRecords to request the
        // next page.
        return CustomApiResult.success(last);
    }

    /**
     * 获取调取接口时间
     *
     * @param courseListId 课程清单 id
     * @param uid          用户的 uid
     * @return {@link String} 字符串时间
     */
    private static String getInvokeTime(long courseListId, String uid) {
        // Returns an empty string when no time is stored for this list and uid; otherwise it
        // returns the stored time as epoch milliseconds in text, which becomes the from parameter.
        QFilter qFilter = new QFilter("courselist", "=", courseListId);
        qFilter.and("uid", "=", uid);
        DynamicObject learnRecordTime = QueryServiceHelper.queryOne("ricc_learnrecordtime", "invoketime",
                qFilter.toArray());
        if (learnRecordTime == null) {
            return "";
        }
        return String.valueOf(learnRecordTime.getDate("invoketime").getTime());
    }

    /**
     * Updates the single ricc_learnrecordtime row for this list and uid, or creates it if there is
     * none.
     */
    private static void updateInvokeTime(long courseListId, String uid, Date date) {
        QFilter qFilter = new QFilter("courselist", "=", courseListId);
        qFilter.and("uid", "=", uid);
        DynamicObject learnRecordTime = BusinessDataServiceHelper.loadSingle("ricc_learnrecordtime", qFilter.toArray());
        if (learnRecordTime == null) {
            learnRecordTime = BusinessDataServiceHelper.newDynamicObject("ricc_learnrecordtime");
            learnRecordTime.set("courselist", courseListId);
            learnRecordTime.set("uid", uid);
        }
        learnRecordTime.set("invoketime", date);
        SaveServiceHelper.save(new DynamicObject[]{learnRecordTime});
    }

    /**
     * 批量新增学员
     *
     * @param retData 用户列表
     */
    public static void addTrainees(Object retData, ListSelectedRowCollection selectedRows) {
        // retData is the row collection returned by the user picker; when it is null, nothing is
        // changed.
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject[] assignUsers = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("bos_user"));
        // Selected users keyed by primary key; the keys are both the ids to notify and the ids to
        // add.
        Map<Object, DynamicObject> userMap = Arrays.stream(assignUsers).collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        DynamicObject[] selectAssigns = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("ricc_courseassign"));
        // Saves, learning details and messages run in a new transaction. Any failure rolls it back
        // and is rethrown as a generic business exception, with the cause written to the log.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Runs before the trainee rows change, so getSendUsers compares against the
                // current trainees. Only users who are not already trainees and not covered by one
                // of the assignment's roles are messaged and joined.
                batchDealAssign(TrainCourseUtils::getSendUsers, new ArrayList<>(userMap.keySet()), selectAssigns);
                for (DynamicObject selectAssign : selectAssigns) {
                    // Adding is additive. Users already in the trainee collection are skipped and
                    // existing trainees are kept, so traineecount becomes the new total size.
                    Set<Object> assignPkIds = new HashSet<>(userMap.keySet());
                    DynamicObjectCollection trainees = selectAssign.getDynamicObjectCollection("trainee");
                    List<Object> pkValues = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
                    pkValues.forEach(assignPkIds::remove);
                    assignPkIds.forEach(e -> {
                        DynamicObject dynamicObject = trainees.addNew();
                        dynamicObject.set("fbasedataid_id", e);
                        dynamicObject.set("fbasedataid", userMap.get(e));
                    });
                    selectAssign.set("traineecount", trainees.size());
                }
                SaveServiceHelper.save(selectAssigns);
                // Creates learning details for the new trainees. With role messages on, role users
                // who get a new detail here are also messaged.
                updateCourseDetail(true, selectAssigns);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_addTrainees", ex);
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4",
                        "sys-ricc-platform", new Object[0]));
            }
        }
    }

    /**
     * 更新学员，清除被移除学员的调用时间记录，维护指定学员
     *
     * @param retData  用户列表
     * @param rowPkId  行主键id
     */
    public static void updateTrainees(Object retData, Object rowPkId) {
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        // Unlike addTrainees, this replaces the full trainee list of one assignment with the
        // selected rows.
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(rowPkId, "ricc_courseassign");
        DynamicObject[] assignUsers = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("bos_user"));
        Map<Object, DynamicObject> userMap = Arrays.stream(assignUsers).collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Object> assignUserIds = new ArrayList<>(userMap.keySet());
                // Messages and joins only the selected users who are not current trainees and not
                // covered by the assignment's roles.
                batchDealAssign(TrainCourseUtils::getSendUsers, assignUserIds, assign);
                assign.set("traineecount", rows.size());
                DynamicObjectCollection trainees = assign.getDynamicObjectCollection("trainee");
                List<Object> users = trainees.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                // Previous trainees missing from the new selection are the removed ones. Their
                // stored fetch times for this list are deleted, so if they are assigned again
                // their next fetch is a full one.
                users.removeAll(assignUserIds);
                QFilter qFilter = new QFilter("courselist", "=", assign.getLong("courselist_id"));
                qFilter.and("uid", "in", KdCloudUtils.getBindingCloudUserUIds(users));
                delete("ricc_learnrecordtime", qFilter.toArray());
                // The trainee collection is cleared and rebuilt in the order of the selected rows.
                trainees.clear();
                rows.forEach(e -> {
                    DynamicObject dynamicObject = trainees.addNew();
                    dynamicObject.set("fbasedataid_id", e.getPrimaryKeyValue());
                    dynamicObject.set("fbasedataid", userMap.get(e.getPrimaryKeyValue()));
                });
                SaveServiceHelper.save(new DynamicObject[]{assign});
                // Removes the learning details of users who are no longer covered by a trainee
                // entry or a role, and adds details for new users.
                updateCourseDetail(true, assign);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_updateTrainees", ex);
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4",
                        "sys-ricc-platform", new Object[0]));
            }
        }
    }

    /**
     * 批量新增角色
     *
     * @param retData 角色列表
     */
    public static void addRoles(Object retData, ListSelectedRowCollection selectedRows) {
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject[] assignRoles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("perm_role"));
        Map<Object, DynamicObject> roleMap = Arrays.stream(assignRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        DynamicObject[] selectAssigns = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("ricc_courseassign"));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // getRoleUsers(courseAssign, roleList) works out which users the selection newly
                // brings in, and only those users are messaged and joined.
                batchDealAssign(TrainCourseUtils::getRoleUsers, new ArrayList<>(roleMap.keySet()), selectAssigns);
                for (DynamicObject selectAssign : selectAssigns) {
                    Set<Object> assignPkIds = new HashSet<>(roleMap.keySet());
                    DynamicObjectCollection roles = selectAssign.getDynamicObjectCollection("role");
                    // Roles are added on top of the existing ones, skipping any role id that is
                    // already present.
                    List<Object> pkValues = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                    pkValues.forEach(assignPkIds::remove);
                    assignPkIds.forEach(e -> {
                        DynamicObject dynamicObject = roles.addNew();
                        dynamicObject.set("fbasedataid_id", e);
                        dynamicObject.set("fbasedataid", roleMap.get(e));
                    });
                    selectAssign.set("rolecount", roles.size());
                }
                SaveServiceHelper.save(selectAssigns);
                // Role messages are off here because batchDealAssign has already messaged the
                // users the new roles bring in.
                updateCourseDetail(false, selectAssigns);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_addRoles", ex);
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4",
                        "sys-ricc-platform", new Object[0]));
            }
        }
    }

    /**
     * 更新角色，清除被移除角色人员的调用时间记录，维护指定角色
     *
     * @param retData 角色列表
     * @param rowPkId 行主键id
     */
    public static void updateRoles(Object retData, Object rowPkId) {
        if (retData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) retData;
        DynamicObject assign = BusinessDataServiceHelper.loadSingle(rowPkId, "ricc_courseassign");
        DynamicObject[] assignRoles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("perm_role"));
        Map<Object, DynamicObject> roleMap = Arrays.stream(assignRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e, (n1, n2) -> n2));
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Object> assignRoleIds = new ArrayList<>(roleMap.keySet());
                // Messages and joins the users that newly selected roles bring in, together with
                // users who joined a role that stays selected since the last snapshot.
                batchDealAssign(TrainCourseUtils::getRoleUsers, assignRoleIds, assign);
                assign.set("rolecount", rows.size());
                DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
                List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
                // Roles that were on the assignment but are not selected now are the removed ones.
                // The stored fetch times of all their enabled users for this list are deleted.
                roleIds.removeAll(assignRoleIds);
                QFilter qFilter = new QFilter("courselist", "=", assign.getLong("courselist_id"));
                qFilter.and("uid", "in", KdCloudUtils.getBindingCloudUserUIds(getRoleUsers(roleIds, String::valueOf)));
                delete("ricc_learnrecordtime", qFilter.toArray());
                // The role collection is cleared and rebuilt from the selected rows, and rolecount
                // was set from their count above.
                roles.clear();
                rows.forEach(e -> {
                    DynamicObject dynamicObject = roles.addNew();
                    dynamicObject.set("fbasedataid_id", e.getPrimaryKeyValue());
                    dynamicObject.set("fbasedataid", roleMap.get(e.getPrimaryKeyValue()));
                });
                SaveServiceHelper.save(new DynamicObject[]{assign});
                // Role messages are off for the same reason as in addRoles: batchDealAssign has
                // already sent them.
                updateCourseDetail(false, assign);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("TrainCourseUtils_updateRoles", ex);
                throw new KDBizException(ResManager.loadKDString("分配学员异常，请联系管理员。", "TrainCourseUtils_4",
                        "sys-ricc-platform", new Object[0]));
            }
        }
    }

    /**
     * 更新课程详情数据
     *
     * @param sendRoleMessage 是否通知新分到课程的角色人员（分配角色时已由 batchDealAssign 通知）
     * @param courseAssigns 指派数据列表
     */
    public static void updateCourseDetail(boolean sendRoleMessage, DynamicObject... courseAssigns) {
        // Brings ricc_learningdetail in line with the given assignments. Every assigned user
        // (direct trainee or enabled user of a role) gets one unstarted detail per course in the
        // list, and details for users who are no longer assigned are deleted.
        List<MessageInfo> messageInfoList = new ArrayList<>(16);
        Map<Long, MessageInfo> roleMessageMap = new HashMap<>(16);
        // Maps each list id to the distinct users assigned to it. If two given assignments share a
        // list, the later one replaces the earlier.
        Map<Long, List<Long>> courseAssignMap = Arrays.stream(courseAssigns).collect(Collectors.toMap(e -> e.getLong("courselist_id"), e -> {
            DynamicObjectCollection trainees = e.getDynamicObjectCollection("trainee");
            List<Long> userIds = trainees.stream().map(k -> k.getLong("fbasedataid_id")).collect(Collectors.toList());
            DynamicObjectCollection roles = e.getDynamicObjectCollection("role");
            // Role users are resolved through getRoleUsers, which also refreshes and persists the
            // role snapshot.
            List<Long> roleUserIds = getRoleUsers(roles, k -> k.getString("fbasedataid_id"));
            // After this step roleUserIds holds only role users who are not direct trainees. The
            // role message is built for them and is narrowed further at the send step.
            roleUserIds.removeAll(userIds);
            userIds.addAll(roleUserIds);
            roleMessageMap.put(e.getLong("courselist_id"), createAssignMessageInfo(e, roleUserIds));
            return userIds.stream().distinct().collect(Collectors.toList());
        }, (oldValue, newValue) -> newValue));
        // 获取课程列表下的课程
        QFilter qFilter = new QFilter("courselist", "in", courseAssignMap.keySet());
        DynamicObjectCollection courses = QueryServiceHelper.query("ricc_course", "id, courselist", qFilter.toArray());
        // Course ids grouped by the internal id of their list; a list with no courses has no entry
        // and is treated as an empty list below.
        Map<Long, List<Long>> courseMap = courses.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(course -> course.getLong("courselist"), Collectors.mapping(course -> course.getLong("id"), Collectors.toList())));
        List<Long> courseIds = new ArrayList<>(16);
        courseMap.values().forEach(courseIds::addAll);
        // 获取学习记录
        qFilter = new QFilter("course", "in", courseIds);
        DynamicObjectCollection learningRecords = QueryServiceHelper.query("ricc_learningdetail", "id, user, course",
                qFilter.toArray());
        // Existing learning details grouped by course, so that each course's users can be compared
        // with the assigned users.
        Map<Long, List<DynamicObject>> learningRecordMap = learningRecords.stream().collect(Collectors.groupingBy(e -> e.getLong("course")));
        // 去重处理
        Set<String> addRecords = new HashSet<>(16);
        List<DynamicObject> toSaves = new ArrayList<>(16);
        List<Long> toDeletes = new ArrayList<>(16);
        courseAssignMap.forEach((key, value) -> {
            List<Long> listCourseIds = courseMap.getOrDefault(key, new ArrayList<>(16));
            Set<Long> newUserIds = new HashSet<>(16);
            // Example for one course whose details exist for users 2 and 3, with users 1 and 2
            // assigned: a new unstart detail is created for 1, the detail of 3 is deleted, and 1
            // is added to newUserIds.
            listCourseIds.forEach(e -> {
                List<DynamicObject> records = learningRecordMap.getOrDefault(e, new ArrayList<>(16));
                List<Long> tmp = new ArrayList<>(value);
                Map<Long, DynamicObject> recordMap = records.stream().collect(Collectors.toMap(k -> k.getLong("user"), k -> k, (n1, n2) -> n2));
                Set<Long> trainees = new HashSet<>(recordMap.keySet());
                tmp.removeAll(trainees);
                newUserIds.addAll(tmp);
                tmp.forEach(k -> {
                    if (addRecords.add(k + "#" + e)) {
                        DynamicObject learningRecord = BusinessDataServiceHelper.newDynamicObject("ricc_learningdetail");
                        learningRecord.set("user", k);
                        learningRecord.set("course", e);
                        learningRecord.set("status", "unstart");
                        toSaves.add(learningRecord);
                    }
                });
                tmp = new ArrayList<>(value);
                // Reuses the trainees set: removing the assigned users leaves only users who have
                // a detail but are no longer assigned, and their detail ids are collected for
                // deletion.
                tmp.forEach(trainees::remove);
                toDeletes.addAll(trainees.stream().map(k -> {
                    DynamicObject record = recordMap.get(k);
                    if (record != null) {
                        return record.getLong("id");
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList()));
            });
            // 新分到课程的人员重新获取全部学习记录
            if (!newUserIds.isEmpty()) {
                // Users who got new details have their stored fetch time for this list cleared, so
                // their next fetch returns every record.
                QFilter timeFilter = new QFilter("courselist", "=", key);
                timeFilter.and("uid", "in", KdCloudUtils.getBindingCloudUserUIds(newUserIds));
                delete("ricc_learnrecordtime", timeFilter.toArray());
            }
            // 只通知新分到课程（新建学习记录）的角色人员
            if (sendRoleMessage) {
                // retainAll narrows the role message to role users who received a new detail in
                // this call, so already-enrolled role users are not messaged again.
                MessageInfo roleMessage = roleMessageMap.get(key);
                roleMessage.getUserIds().retainAll(newUserIds);
                messageInfoList.add(roleMessage);
            }
        });
        // New details are saved before stale ones are deleted, and messages are sent last.
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
        if (toDeletes.size() != 0) {
            qFilter = new QFilter("id", "in", toDeletes);
            delete("ricc_learningdetail", qFilter.toArray());
        }
        if (messageInfoList.size() != 0) {
            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(messageInfoList);
            log.info("TrainCourseUtils_sendMessage: " + SerializationUtils.toJsonString(result));
        }
    }

    /**
     * 批量处理学员
     *
     * @param sendUsersFun 获取用户列表
     * @param infoList     数据列表
     * @param courseAssigns 指派数据列表
     */
    public static void batchDealAssign(BiFunction<DynamicObject, List<Object>, List<Long>> sendUsersFun,
                                       List<Object> infoList, DynamicObject... courseAssigns) {
        // For each assignment, sendUsersFun returns the users to notify. Those users get one
        // message and a JoinToCourseListTask handed to TrainThreadUtils; assignments with no such
        // users are skipped.
        List<MessageInfo> messageInfoList = new ArrayList<>(16);
        for (DynamicObject courseAssign : courseAssigns) {
            List<Long> addUserIds = sendUsersFun.apply(courseAssign, infoList);
            if (addUserIds.size() != 0) {
                MessageInfo messageInfo = createAssignMessageInfo(courseAssign, addUserIds);
                messageInfoList.add(messageInfo);
                JoinToCourseListTask joinTask = new JoinToCourseListTask(courseAssign, addUserIds);
                TrainThreadUtils.submit(joinTask);
            }
        }
        // All messages built in the loop are sent in a single batch call, and the call's result is
        // logged.
        if (messageInfoList.size() != 0) {
            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(messageInfoList);
            log.info("TrainCourseUtils_sendMessage: " + SerializationUtils.toJsonString(result));
        }
    }

    /**
     * 用户加入课程清单
     *
     * @param courseAssign 指派记录
     * @param addUserIds   用户列表
     */
    public static void joinToCourseList(DynamicObject courseAssign, List<Long> addUserIds) {
        // Returns without a call when the assignment has no course list, the list has no remote
        // id, or none of the users has a bound cloud uid.
        DynamicObject courseList = courseAssign.getDynamicObject("courselist");
        if (courseList == null) {
            return;
        }
        String courseListId = courseList.getString("courselistid");
        if (StringUtils.isEmpty(courseListId)) {
            return;
        }
        Map<String, String> params = new HashMap<>(16);
        params.put("id", courseListId);
        TrainInterfaceUtils.addEnvParam(params, true, true);
        // Copied into an Object-valued map so that uid can be sent as a list of uids.
        Map<String, Object> param = new HashMap<>(params);

        List<String> uIdList = KdCloudUtils.getBindingCloudUserUIds(addUserIds);
        if (uIdList.size() == 0) {
            return;
        }
        param.put("uid", uIdList);
        // Remote failures and null replies are only logged; nothing is thrown back to the caller.
        JSONObject result = TrainInterfaceUtils.doCommonPostHttp(param, "/space-checklist/join");
        if (result == null) {
            log.error("TrainCourseUtils_joinToCourseList_uid_fail: result is null");
            return;
        }
        if (checkIsInvokeFail(result)) {
            log.error("TrainCourseUtils_joinToCourseList_uid_fail: " + result.toJSONString());
        }
    }

    /**
     * 创建指派消息
     *
     * @param courseAssign 指派
     * @param userIds      用户列表
     * @return {@link MessageInfo} 消息信息
     */
    private static MessageInfo createAssignMessageInfo(DynamicObject courseAssign, List<Long> userIds) {
        // Builds an in-app message with a tag, a title and content naming the assignment, sent to
        // userIds as the system sender and linking to the ricc_mycourse form. updateCourseDetail
        // later narrows getUserIds() of this message with retainAll.
        ILocaleString title = new LocaleString();
        ILocaleString message = new LocaleString();
        ILocaleString tag = new LocaleString();
        MessageInfo messageInfo = new MessageInfo();
        tag.setLocaleValue(ResManager.loadKDString("实施培训", "TrainCourseUtils_5", "sys-ricc-platform", new Object[0]));
        messageInfo.setMessageTag(tag);
        title.setLocaleValue(ResManager.loadKDString("课程学习", "TrainCourseUtils_6", "sys-ricc-platform", new Object[0]));
        messageInfo.setMessageTitle(title);
        message.setLocaleValue(ResManager.loadKDString("您有一门新的学习课程《%1$s》", "TrainCourseUtils_7", "sys-ricc-platform", new Object[]{courseAssign.getString("name")}));
        messageInfo.setMessageContent(message);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "TrainCourseUtils_8", "sys-ricc-platform", new Object[0]));
        messageInfo.setSendTime(new Date());
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        messageInfo.setSource("ricc_courseassign");
        messageInfo.setNestAppid("ippm");
        String currentUrl = UrlService.getDomainContextUrl();
        messageInfo.setContentUrl(currentUrl + "/?formId=ricc_mycourse");
        return messageInfo;
    }

    /**
     * 创建通知消息
     *
     * @param userId 用户 id
     * @param count  未完成课程数
     * @return {@link MessageInfo} 消息信息
     */
    public static MessageInfo createNotifyMessageInfo(Long userId, int count) {
        // Same message layout as the assignment message, but addressed to one user with the number
        // of unfinished courses, and with ricc_learningrecord as the source.
        ILocaleString title = new LocaleString();
        ILocaleString message = new LocaleString();
        ILocaleString tag = new LocaleString();
        MessageInfo messageInfo = new MessageInfo();
        tag.setLocaleValue(ResManager.loadKDString("实施培训", "TrainCourseUtils_5", "sys-ricc-platform", new Object[0]));
        messageInfo.setMessageTag(tag);
        title.setLocaleValue(ResManager.loadKDString("课程学习提醒", "TrainCourseUtils_9", "sys-ricc-platform", new Object[0]));
        messageInfo.setMessageTitle(title);
        message.setLocaleValue(ResManager.loadKDString("您有%1$s门课程未完成学习，请尽快完成。",
                "TrainCourseUtils_10", "sys-ricc-platform", new Object[]{count}));
        messageInfo.setMessageContent(message);
        messageInfo.setUserIds(Collections.singletonList(userId));
        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "TrainCourseUtils_8", "sys-ricc-platform", new Object[0]));
        messageInfo.setSendTime(new Date());
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        messageInfo.setSource("ricc_learningrecord");
        messageInfo.setNestAppid("ippm");
        String currentUrl = UrlService.getDomainContextUrl();
        messageInfo.setContentUrl(currentUrl + "/?formId=ricc_mycourse");
        return messageInfo;
    }

    /**
     * 获取需要发送消息的用户数据
     *
     * @param courseAssign 指派数据
     * @param users        用户们
     * @return {@link List<Long>} 去重后的用户集合
     */
    private static List<Long> getSendUsers(DynamicObject courseAssign, List<Object> users) {
        // With no selected users, returns an empty list so that batchDealAssign skips the
        // assignment.
        List<Long> userIds = new ArrayList<>(16);
        if (users == null || users.size() == 0) {
            return userIds;
        }
        DynamicObjectCollection trainees = courseAssign.getDynamicObjectCollection("trainee");
        List<Long> traineeIds = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Each selected key is converted to Long; keys that fail to convert are logged and skipped
        // instead of aborting the loop.
        for (Object user : users) {
            try {
                Long userId = ObjectConverter.convert(user, Long.class, true);
                if (userId != null) {
                    userIds.add(userId);
                }
            } catch (Exception ex) {
                log.error("TrainCourseUtils_getSendUsers", ex);
            }
        }
        userIds.removeAll(traineeIds);
        DynamicObjectCollection roles = courseAssign.getDynamicObjectCollection("role");
        List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
        // 移除指定角色下的用户
        List<Long> roleUsers = getRoleUsers(roleIds, String::valueOf);
        // Removes current trainees and users of the assignment's current roles, leaving only users
        // who are new to this assignment.
        userIds.removeAll(roleUsers);
        return userIds;
    }

    /**
     * 获取通过角色新增的用户列表
     *
     * @param courseAssign 课程指派数据
     * @param roleList     新增的角色列表
     * @return {@link List<Long> } 用户id列表
     */
    private static List<Long> getRoleUsers(DynamicObject courseAssign, List<Object> roleList) {
        // tmp keeps the selected roles that are not yet on the assignment; all enabled users of
        // those roles count as new.
        List<Object> tmp = new ArrayList<>(roleList);
        DynamicObjectCollection roles = courseAssign.getDynamicObjectCollection("role");
        List<Object> roleIds = roles.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList());
        // 获取新增的角色
        tmp.removeAll(roleIds);
        List<Long> roleUsers = getRoleUsers(tmp, String::valueOf);
        // roleIds now holds the roles that are both current and still selected. For these, only
        // users missing from the previous snapshot count as new. Example: current {R1}, selection
        // {R1, R2} gives every user of R2 plus users who joined R1 since the snapshot.
        roleIds.retainAll(roleList);
        List<Long> enableUsers = getEnableUsers();
        List<String> toSaveRoles = new ArrayList<>(16);
        roleUsers.addAll(roleIds.stream().map(e -> {
            String roleId = String.valueOf(e);
            List<Long> userList = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userList);
            // The snapshot entry of each changed role is replaced and the role id is queued, so it
            // is saved once after the stream.
            Set<Long> befUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            if (!CollectionUtils.isEqualCollection(userSet, befUserIds)) {
                toSaveRoles.add(roleId);
                getRoleUserMap().put(roleId, userSet);
            }
            userList.removeAll(befUserIds);
            return userList;
        }).flatMap(Collection::stream).collect(Collectors.toList()));
        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        // 去除已指定的学员
        DynamicObjectCollection trainees = courseAssign.getDynamicObjectCollection("trainee");
        List<Long> traineeIds = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Users who are already direct trainees are left out, as they were notified when they were
        // added.
        roleUsers.removeAll(traineeIds);
        return roleUsers;
    }

    /**
     * Convenience form that persists every role whose snapshot entry changed during the lookup.
     */
    public static <T> List<Long> getRoleUsers(Collection<T> roleListIds, Function<T, String> func) {
        List<String> toSaveRoles = new ArrayList<>(16);
        List<Long> roleUsers = getRoleUsers(roleListIds, func, toSaveRoles);
        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        return roleUsers;
    }

    /**
     * 获取角色用户数据
     *
     * @param roleListIds 角色 ids
     * @return {@link List<Long>} 用户 ids
     */
    public static <T> List<Long> getRoleUsers(Collection<T> roleListIds, Function<T, String> func,
                                              List<String> toSaveRoles) {
        List<Long> enableUsers = getEnableUsers();
        return roleListIds.stream().map(e -> {
            String roleId = func.apply(e);
            List<Long> userList = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userList);
            Set<Long> befUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            if (!CollectionUtils.isEqualCollection(userSet, befUserIds)) {
                toSaveRoles.add(roleId);
                getRoleUserMap().put(roleId, userSet);
            }
            return userList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }

    public static String getSimpleUuidIdString() {
        // A random UUID with its dashes removed, giving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static String getUuidIdWithDataString() {
        // Prefixes the simple UUID with the local time in the pattern yyyyMMdd_HHmmss_SSS followed
        // by an underscore.
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now()) + "_" + getSimpleUuidIdString();
    }

    /**
     * 添加错误信息
     *
     * @param operationResult 操作结果
     * @param dataEntity      数据实体
     * @param content         内容
     * @param opName          操作名称
     * @param isSingle        是否单个操作
     */
    public static void addErrorInfo(OperationResult operationResult, ExtendedDataEntity dataEntity,
                                    String content, String opName, boolean isSingle) {
        // A null entity adds nothing. In batch mode the bill number is put in front of the
        // message, so the user can tell which record failed.
        if (dataEntity == null) {
            return;
        }
        if (!isSingle) {
            content = dataEntity.getBillNo() + "： " + content;
        }
        // The error uses the entity's id, data index and row index with a fixed error code. It is
        // reported against the ricc_learningrecord entity at sub-row 0.
        ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getDataEntity().getLong("id"),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", opName, content, ErrorLevel.Error);
        info.setEntityKey("ricc_learningrecord");
        info.setSubRowIndex(0);
        operationResult.addErrorInfo(info);
    }

    /**
     * map 转 JSONObject
     *
     * @param map map 集合
     * @return {@link JSONObject} JSONObject 对象
     */
    public static JSONObject toJSONObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * 跳转到学习清单页，我的课程
     *
     * @return {@link String} 跳转地址
     */
    public static String skipLearnListPage() {
        // Builds a single sign-on URL: the remote login address with a fresh auth code and,
        // URL-encoded in UTF-8, the learning-list page as the redirect.
        CloudTrainConfig cloudConfig = TrainConfigUtils.getCloudConfig();
        String skipCodeUrl = String.format("%s/people/center?tab=learnList&isCustomer=true&productLineId=2",
                cloudConfig.getServiceHttp());
        CustomApiResult<String> cloudAuthCodeNew = CloudAccountUtils.getCloudAuthCodeNew(null);
        // A failed auth-code request is raised as a business exception with the message it
        // returned.
        if (!cloudAuthCodeNew.isStatus()) {
            throw new KDBizException(cloudAuthCodeNew.getMessage());
        }
        try {
            return String.format("%s/sso/login?auth_code=%s&redirect_url=%s", cloudConfig.getCloudHttp(),
                    cloudAuthCodeNew.getData(), URLEncoder.encode(skipCodeUrl, "UTF-8"));
        } catch (Exception ex) {
            log.error("TrainCourseUtils", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    public static String getCourseTime(String type, String time) {
        // An empty time counts as 0. document and courseware show the value as a page count,
        // customization shows nothing, and every other type treats the value as seconds.
        if (StringUtils.isEmpty(time)) {
            time = "0";
        }
        if ("document".equals(type) || "courseware".equals(type)) {
            return ResManager.loadKDString("%1$s页", "TrainCourseUtils_11", "sys-ricc-platform", new Object[]{time});
        } else if ("customization".equals(type)) {
            return "";
        }
        long second = Long.parseLong(time);
        // Seconds are rounded up to whole minutes, then split into hours and minutes. Examples: 59
        // s gives 1 minute, 3600 s gives 1 hour 0 minutes, and 3661 s gives 62 minutes, which is 1
        // hour 2 minutes. A non-numeric value throws NumberFormatException.
        long minutes = second / 60L + (second % 60L == 0L ? 0 : 1);
        long hours = minutes / 60L;
        if (hours == 0L) {
            return ResManager.loadKDString("%1$s分钟", "TrainCourseUtils_12", "sys-ricc-platform", new Object[]{minutes});
        }
        return ResManager.loadKDString("%1$s小时%2$s分钟", "TrainCourseUtils_13", "sys-ricc-platform", new Object[]{hours, minutes % 60L});
    }

    public static boolean isCustomizationCourse(DynamicObject course) {
        if (course == null) {
            return false;
        }
        // A course with no video id counts as a customization course; a null course does not.
        String videoId = course.getString("videoid");
        return StringUtils.isEmpty(videoId);
    }


    /**
     * 更新自定义课程
     *
     * @param courseId 课程Id
     * @param userId   用户Id
     */
    public static void updateCustomCourseStatus(Long courseId, Long userId) {
        // Marks the current user's detail complete, which also stamps completetime the first time.
        updateCourseStatus(courseId, userId, "complete");
    }

    /**
     * 更新课程状态
     *
     * @param courseId 课程 Id
     * @param userId   用户 Id
     * @param status   课程状态
     */
    public static void updateCourseStatus(Long courseId, Long userId, String status) {
        QFilter qFilter = new QFilter("course", "=", courseId);
        qFilter.and("user", "=", userId);
        // Does nothing when the user has no learning detail for the course.
        DynamicObject courseRecord = BusinessDataServiceHelper.loadSingle("ricc_learningdetail", qFilter.toArray());
        if (courseRecord == null) {
            return;
        }
        courseRecord.set("status", status);
        Date now = TimeServiceHelper.now();
        // lastlearntime is set on every call, but completetime is set only the first time the
        // status becomes complete, so a later call keeps the original completion time.
        courseRecord.set("lastlearntime", now);
        Date completeTime = courseRecord.getDate("completetime");
        if (completeTime == null && "complete".equals(status)) {
            courseRecord.set("completetime", now);
        }
        SaveServiceHelper.save(new DynamicObject[]{courseRecord});
    }

    /**
     * 获取我的课程
     *
     * @return {@link List<Long>} 课程清单id
     */
    public static List<Long> getOwnCourseLists() {
        // Returns the internal course list ids of every assignment where the current user is a
        // direct trainee or holds one of its roles. Role ids are compared as strings, and a list
        // assigned more than once appears more than once.
        long userId = UserServiceHelper.getCurrentUserId();
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        Map<Object, DynamicObject> assigns = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", "courselist, " +
                "trainee, role", null);
        return assigns.values().stream().filter(e -> {
            DynamicObjectCollection trainees = e.getDynamicObjectCollection("trainee");
            if (trainees.stream().anyMatch(k -> k.getLong("fbasedataid_id") == userId)) {
                return true;
            }
            DynamicObjectCollection roles = e.getDynamicObjectCollection("role");
            return roles.stream().anyMatch(k -> roleIds.contains(k.getString("fbasedataid_id")));
        }).map(e -> {
            DynamicObject courseList = e.getDynamicObject("courselist");
            return courseList.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 更新自定义学习清单学习记录
     *
     * @param courseListIds 学习清单id
     */
    public static void updateCloudLearnRecords(List<Long> courseListIds) {
        // Fetches the current user's records for each list incrementally and merges them by item
        // id; if the same item comes from two lists, the later record wins.
        String curKdCloudUId = KdCloudUtils.getCurKdCloudUId();
        QFilter qFilter = new QFilter("id", "in", courseListIds);
        DynamicObjectCollection courseLists = QueryServiceHelper.query("ricc_courselist",
                "id, courselistid", qFilter.toArray());
        Map<String, LearningRecord> learningRecordMap = courseLists.stream().map(e -> getCloudLearnRecords(e, curKdCloudUId)).flatMap(Collection::stream).collect(Collectors.toMap(LearningRecord::getItemId, e -> e,
                (oldValue, newValue) -> newValue));
        long userId = UserServiceHelper.getCurrentUserId();
        qFilter = new QFilter("user", "=", userId);
        // Only the current user's details whose course id is one of the fetched item ids are
        // loaded, so each of them has a matching record.
        qFilter.and("course.courseid", "in", learningRecordMap.keySet());
        DynamicObject[] learningDetails = BusinessDataServiceHelper.load("ricc_learningdetail", "user, " +
                        "course, status, completetime, lastlearntime",
                qFilter.toArray());
        if (learningDetails == null || learningDetails.length == 0) {
            return;
        }
        List<DynamicObject> toSaves = Arrays.stream(learningDetails).peek(e -> {
            DynamicObject course = e.getDynamicObject("course");
            LearningRecord learningRecord = learningRecordMap.get(course.getString("courseid"));
            // Remote status 1 becomes complete and any other value becomes learning. A timestamp
            // of 0 clears the matching date instead of storing the epoch.
            e.set("status", learningRecord.getStatus() == 1 ? "complete" : "learning");
            e.set("completetime", learningRecord.getFinishedAt() == 0L ? null : new Date(learningRecord.getFinishedAt()));
            e.set("lastlearntime", learningRecord.getLastVisitAt() == 0L ? null : new Date(learningRecord.getLastVisitAt()));
        }).collect(Collectors.toList());
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取我的课程前端数据
     *
     * @param courseListIds 课程清单
     * @return {@link MyCourse} 返回值
     */
    public static MyCourse getCourseFrontData(List<Long> courseListIds) {
        // Builds the current user's course page data: one CourseList per course list in which the
        // user has learning details, each carrying its courses and its completed count.
        MyCourse myCourse = new MyCourse();
        myCourse.setViewEvent("viewCourse");
        Map<Object, DynamicObject> courseListMap = BusinessDataServiceHelper.loadFromCache(courseListIds.toArray(),
                "ricc_courselist");
        QFilter qFilter = new QFilter("course.courselist", "in", courseListIds);
        qFilter.and("user", "=", UserServiceHelper.getCurrentUserId());
        DynamicObject[] learningRecordMap = BusinessDataServiceHelper.load("ricc_learningdetail", "course,status", qFilter.toArray());
        // Details are grouped by their course's list id, so a list with no details for this user
        // does not appear at all.
        myCourse.setCourseList(Arrays.stream(learningRecordMap).collect(Collectors.groupingBy(e -> {
            DynamicObject course = e.getDynamicObject("course");
            return course.getLong("courselist.id");
        })).entrySet().stream().map(e -> {
            CourseList courseList = new CourseList();
            // The counter is held in an AtomicReference so that the mapping lambda can increment
            // it.
            AtomicReference<Integer> processCurrent = new AtomicReference<>(0);
            List<Course> courses = e.getValue().stream().map(k -> {
                DynamicObject courseInfo = k.getDynamicObject("course");
                DynamicObject list = courseInfo.getDynamicObject("courselist");
                long courseListId = list.getLong("id");
                DynamicObject obj = courseListMap.get(courseListId);
                if (obj != null) {
                    courseList.setClassName(obj.getString("name"));
                }
                Course course = new Course();
                course.setClassId(courseInfo.getString("courseid"));
                course.setCourseId(courseInfo.getString("videoid"));
                String type = courseInfo.getString("type");
                // Courses without a video id are shown with type customization, which makes
                // getCourseTime return an empty duration.
                if (isCustomizationCourse(courseInfo)) {
                    type = "customization";
                }
                course.setType(type);
                course.setTime(getCourseTime(type, courseInfo.getString("time")));
                course.setName(courseInfo.getString("name"));
                course.setStatus("complete".equals(k.getString("status")) ? 1 : 0);
                if (1 == course.getStatus()) {
                    processCurrent.set(processCurrent.get() + 1);
                }
                return course;
            }).sorted(Comparator.comparingLong(k -> Long.parseLong(k.getClassId()))).collect(Collectors.toList());
            DynamicObject courseListDyn = courseListMap.get(e.getKey());
            if (courseListDyn != null) {
                courseList.setCourseListId(courseListDyn.getString("courselistid"));
            } else {
                courseList.setCourseListId("0");
            }
            courseList.setClassDetailList(courses);
            courseList.setProcessCurrent(processCurrent.get());
            courseList.setProcessTotal(courses.size());
            // A list counts as finished when every course in it is complete; for example, 3 of 3
            // is finished and 2 of 3 is not.
            courseList.setStudyOk(processCurrent.get().intValue() == courses.size());
            return courseList;
        }).collect(Collectors.toList()));
        myCourse.setMethod("refresh");
        return myCourse;
    }


    /**
     * 查看课程数据
     *
     * @param course 课程数据
     * @return {@link ViewCourse}
     */
    public static CustomApiResult<ViewCourse> getViewCourse(DynamicObject course) {
        // A null course returns 1001 and a failed auth-code request returns 1002; both return fail
        // results rather than throwing.
        if (course == null) {
            return CustomApiResult.fail("1001", ResManager.loadKDString("课程信息获取失败，请稍后重试。",
                    "TrainCourseUtils_14", "sys-ricc-platform", new Object[0]));
        }
        CustomApiResult<String> result = CloudAccountUtils.getCloudAuthCodeNew();
        if (!result.isStatus()) {
            log.error("TrainCourseUtils_getAuthCode_error: " + SerializationUtils.toJsonString(result));
            return CustomApiResult.fail("1002", ResManager.loadKDString("获取AuthCode失败，请稍后重试。",
                    "TrainCourseUtils_15", "sys-ricc-platform", new Object[0]));
        }
        ViewCourse viewCourse = new ViewCourse();
        viewCourse.setAuthCode(result.getData());
        // The viewer gets the course's video id, its remote course id, and its list's remote id as
        // a LearningChecklist resource, together with the runtime value from the configuration.
        viewCourse.setCourseId(course.getString("videoid"));
        viewCourse.setShowTitle(true);
        viewCourse.setSource(ResManager.loadKDString("金蝶星瀚", "TrainCourseUtils_16", "sys-ricc-platform", new Object[0]));
        CloudTrainConfig cloudConfig = TrainConfigUtils.getCloudConfig();
        viewCourse.setRuntime(cloudConfig.getRuntime());
        DynamicObject courseList = course.getDynamicObject("courselist");
        viewCourse.setResourceId(courseList.getString("courselistid"));
        viewCourse.setResourceType("LearningChecklist");
        viewCourse.setClassId(course.getString("courseid"));
        return CustomApiResult.success(viewCourse);
    }


    /**
     * 判断角色和用户信息是否变化，并按角色人员更新学员数据（快照也会在别处更新，所以学员数据每次都更新）
     */
    public static void updateRoleUserMap() {
        // Builds a map from role id to every assignment that lists the role, so each role's users
        // are looked up only once.
        Map<Object, DynamicObject> assigns = BusinessDataServiceHelper.loadFromCache("ricc_courseassign", null);
        List<DynamicObject> toUpdateAssigns = new ArrayList<>(16);
        List<String> toSaveRoles = new ArrayList<>(16);
        Map<String, List<DynamicObject>> roleAssignMap = new HashMap<>(16);
        assigns.values().forEach(assign -> {
            DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
            roles.forEach(role -> {
                List<DynamicObject> roleAssigns = roleAssignMap.computeIfAbsent(role.getString("fbasedataid_id"),
                        k -> new ArrayList<>());
                roleAssigns.add(assign);
            });
        });
        List<Long> enableUsers = getEnableUsers();
        // The assignments of every role are queued whether or not the role changed, and the
        // snapshot is rewritten only for roles whose enabled users differ from it.
        roleAssignMap.forEach((roleId, assignList) -> {
            List<Long> userIds = getPermUserByRoleId(roleId, enableUsers);
            Set<Long> userSet = new HashSet<>(userIds);
            Set<Long> beforeUserIds = getRoleUserMap().getOrDefault(roleId, new HashSet<>(16));
            toUpdateAssigns.addAll(assignList);
            if (!CollectionUtils.isEqualCollection(userSet, beforeUserIds)) {
                toSaveRoles.add(roleId);
                getRoleUserMap().put(roleId, userSet);
            }
        });
        if (toSaveRoles.size() != 0) {
            TrainRoleUserUtils.saveRoleUserMap(toSaveRoles, getRoleUserMap());
        }
        if (toUpdateAssigns.size() != 0) {
            // Recomputes learning details for every assignment that has a role. An assignment with
            // several roles is passed several times, and updateCourseDetail keeps one entry per
            // list.
            updateCourseDetail(true, toUpdateAssigns.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取角色数据
     *
     * @return {@link Map<String, Set<Long>>} Map<角色, 用户ids>
     */
    public static Map<String, Set<Long>> getRoleUserMap() {
        // Double-checked lazy load: the map is read from TrainRoleUserUtils once, under the class
        // lock, and later calls return the same map, which callers then change in place.
        if (roleUserMap == null) {
            synchronized (TrainCourseUtils.class) {
                if (roleUserMap == null) {
                    roleUserMap = TrainRoleUserUtils.getRoleUserMap();
                }
            }
        }
        return roleUserMap;
    }

    /**
     * 删除数据列表
     *
     * @param entityName 实体名称
     * @param qFilters   过滤条件
     */
    public static void delete(String entityName, QFilter[] qFilters) {
        // Starts at 5000 so the loop runs at least once, and repeats while a call reports exactly
        // 5000 deleted rows. Example: 12000 matching rows are removed in calls returning 5000,
        // 5000 and 2000.
        int sum = 5000;
        while (sum == 5000) {
            sum = DeleteServiceHelper.delete(entityName, qFilters);
        }
    }

    /**
     * 获取角色用户信息
     *
     * @param roleId  角色id
     * @param userIds 用户id列表
     * @return {@link List<Long>} 角色下且在给定用户列表中的用户
     */
    public static List<Long> getPermUserByRoleId(String roleId, List<Long> userIds) {
        // Keeps only those users of the role who are also in the given list, which callers fill
        // with getEnableUsers; the list returned by the permission service is changed in place and
        // returned.
        List<Long> userList = PermissionServiceHelper.getUsersByRoleID(roleId);
        userList.retainAll(userIds);
        return userList;
    }

    /**
     * 获取启用的用户
     *
     * @return {@link List<Long>} 启用的用户
     */
    public static List<Long> getEnableUsers() {
        // Ids of users who are enabled, not forbidden, not one of the four listed ids, and have a
        // user type in category "1". Users must also have an entry not marked part-time or no
        // department number on their entries.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("isforbidden", "=", "0"));
        qFilters.add(new QFilter("id", "not in", Arrays.asList(1L, 2L, 10L, 3L)));
        qFilters.add(new QFilter("usertypes.fbasedataid.category", "=", "1"));
        qFilters.add(new QFilter("entryentity.ispartjob", "=", "0").or(QFilter.emptyOrNotExists("entryentity.dpt.number")));
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id", qFilters.toArray(new QFilter[0]));
        return users.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }
}
