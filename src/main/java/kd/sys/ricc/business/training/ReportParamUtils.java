/*
 * Finds the Word template for the training report and builds the map of values that fill its
 * placeholders. getReportTemplate looks for a template in three places, in order: an attachment on
 * a ricc_filemanage record for the request language and the training-report scene, then a bundled
 * .docx for that language, then the bundled .docx for the default language. collectTrainRptParam
 * reads the date range and company from the form. It loads all courses, learning details and
 * course assignments, then works out figures per course list, overall, per department and per
 * user. A single completion predicate, bounded by the selected dates, drives every completed
 * count. Each value is stored under its ReportParamEnum replace key: a TrainRptSingleParam for one
 * value, or a TrainRptListParam for a table column whose entries line up by row with the other
 * columns of the same table.
 */
package kd.sys.ricc.business.training;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.DateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.sys.ricc.common.entity.TrainRankListValue;
import kd.sys.ricc.common.entity.TrainRptListParam;
import kd.sys.ricc.common.entity.TrainRptListValue;
import kd.sys.ricc.common.entity.TrainRptParam;
import kd.sys.ricc.common.entity.TrainRptSingleParam;
import kd.sys.ricc.common.enums.ReportParamEnum;

public class ReportParamUtils {

    private static final Log log = LogFactory.getLog(ReportParamUtils.class);

    /**
     * Returns an open stream that the caller must close, or null when no source yields a template.
     * Any failure of the stored-template lookup or download is logged and swallowed, so the
     * bundled files are still tried.
     */
    public static InputStream getReportTemplate() {
        Lang lang = RequestContext.getOrCreate().getLang();
        try {
            InputStream tempInputStream = ReportParamUtils.getTemplate(lang);
            if (tempInputStream != null) {
                return tempInputStream;
            }
        } catch (Exception ex) {
            log.error("ReportParamUtils_Get_Gcp_Template_fail.", ex);
        }
        // 获取本地模板
        InputStream localTemplate = ReportParamUtils.getLocalTemplate(lang);
        if (localTemplate != null) {
            return localTemplate;
        }
        // 获取本地默认模板
        if (lang != Lang.defaultLang()) {
            lang = Lang.defaultLang();
            return getLocalTemplate(lang);
        }
        return null;
    }

    /**
     * The language filter matches records whose lang is the language name, or whose lang is
     * "other" with otherlang set to that name; the scene filter works the same way for
     * trainRptTemplate. Both must hold, and queryOne returns a single record when several match.
     */
    private static InputStream getTemplate(Lang lang) throws IOException {
        QFilter langQFilter = new QFilter("lang", "=", lang.name());
        langQFilter.or(
                new QFilter("lang", "=", "other").and(new QFilter("otherlang", "=", lang.name())));
        QFilter sceneQFilter = new QFilter("scene", "=", "trainRptTemplate");
        sceneQFilter.or(
                new QFilter("scene", "=", "other").and(new QFilter("otherscene", "=", "trainRptTemplate")));
        DynamicObject file =
                QueryServiceHelper.queryOne(
                        "ricc_filemanage", "id, filename", new QFilter[]{langQFilter, sceneQFilter});
        if (file != null) {
            long fileId = file.getLong("id");
            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments("ricc_filemanage", fileId, "attachment");
            if (CollectionUtils.isNotEmpty(attachments)) {
                // Only the first attachment is used; its url is opened directly, and an
                // IOException from the download propagates to getReportTemplate, which logs it.
                return new URL(String.valueOf(attachments.get(0).get("url")))
                        .openConnection()
                        .getInputStream();
            }
        }
        return null;
    }

    private static InputStream getLocalTemplate(Lang lang) {
        // For a language named zh_CN this resolves to kd/sys/ricc/train/TrainReport_zh_CN.docx on
        // the classpath.
        String source = String.format("kd/sys/ricc/train/TrainReport_%s.docx", lang.name());
        // getResourceAsStream returns null when the resource is absent, which lets
        // getReportTemplate move on to the next fallback.
        return ReportParamUtils.class.getClassLoader().getResourceAsStream(source);
    }

    /**
     * Takes the view whose model holds company, start and end, and returns a fresh map per call.
     * The sections below build on each other: the per-assignment rows feed the overall, department
     * and course-list figures, while the per-user ranking is built straight from the raw learning
     * details.
     */
    public static Map<String, TrainRptParam> collectTrainRptParam(IFormView view) {
        // 基础参数
        Map<String, TrainRptParam> rptParamMap = new HashMap<>(16);
        // 时间区间
        Pair<Date, Date> dateRange = getDateRange(view);
        IDataModel model = view.getModel();
        // 公司
        rptParamMap.put(
                ReportParamEnum.COMPANY.getReplaceKey(), new TrainRptSingleParam((String) model.getValue("company")));
        // 填写人
        rptParamMap.put(
                ReportParamEnum.AUTHOR.getReplaceKey(),
                new TrainRptSingleParam(UserServiceHelper.getCurrentUser("name").getString("name")));
        // 时间范围
        rptParamMap.put(
                ReportParamEnum.TIME_RANGE.getReplaceKey(),
                new TrainRptSingleParam(
                        DateUtils.formatDate(
                                dateRange.getKey(), ResManager.loadKDString("yyyy年MM月dd日", "ReportParamUtils_0", "sys-ricc-platform")) +
                                "—" +
                                DateUtils.formatDate(
                                        dateRange.getValue(),
                                        ResManager.loadKDString("yyyy年MM月dd日", "ReportParamUtils_0", "sys-ricc-platform"))));
        // 创建日期
        rptParamMap.put(
                ReportParamEnum.CREATE_TIME.getReplaceKey(),
                new TrainRptSingleParam(
                        DateUtils.formatDate(
                                new Date(), ResManager.loadKDString("yyyy年MM月dd日", "ReportParamUtils_0", "sys-ricc-platform"))));
        // 课程
        List<TrainRptListValue> listValues = new ArrayList<>(16);
        // 课程映射
        DynamicObjectCollection courses = QueryServiceHelper.query("ricc_course", "id, courselist", null);
        // Groups course records by the course list they belong to. A list with no courses has no
        // key and later falls back to an empty list.
        Map<Long, List<DynamicObject>> courseMap =
                courses.stream().collect(Collectors.groupingBy(e -> e.getLong("courselist")));
        // 课程学习明细
        DynamicObjectCollection details =
                QueryServiceHelper.query("ricc_learningdetail", "user, course, status, completetime", null);
        // 统计周期内完成的才算完成
        Date rangeEnd = dateRange.getValue() == null ? null : new Date(dateRange.getValue().getTime() + 24L * 60 * 60 * 1000);
        // A detail counts as completed only when its status is complete, its completetime is not
        // before the start (inclusive) and is before rangeEnd (exclusive). A null completetime
        // fails whenever either bound is set; with both bounds null, any complete record counts.
        Predicate<DynamicObject> isComplete = e -> "complete".equals(e.getString("status"))
                && (dateRange.getKey() == null || e.getDate("completetime") != null && !e.getDate("completetime").before(dateRange.getKey()))
                && (rangeEnd == null || e.getDate("completetime") != null && e.getDate("completetime").before(rangeEnd));
        // All learning details grouped by course id, so each course list can gather its details
        // without querying again.
        Map<Long, List<DynamicObject>> detailMap =
                details.stream().collect(Collectors.groupingBy(e -> e.getLong("course")));
        // 查询课程计划
        DynamicObject[] assigns =
                BusinessDataServiceHelper.load("ricc_courseassign", "courselist, trainee, role", null);
        // Each assignment becomes one report row, so a course list assigned twice yields two rows,
        // each with its own trainees.
        for (DynamicObject assign : assigns) {
            TrainRptListValue listValue = new TrainRptListValue();
            // 课程清单
            DynamicObject courseList = assign.getDynamicObject("courselist");
            listValue.setCourseList(courseList.getString("name"));
            // 根据受训人员和角色计算受训人员
            DynamicObjectCollection trainee = assign.getDynamicObjectCollection("trainee");
            // The set merges directly named trainees with role members below, so a user reached
            // both ways is counted once.
            Set<Long> userIds =
                    trainee.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
            List<Long> roleUserIds = TrainCourseUtils.getRoleUsers(roles, k -> k.getString("fbasedataid_id"));
            userIds.addAll(roleUserIds);
            // A copy is taken before userIds is reduced further down, so the row's trainee list
            // keeps everyone.
            listValue.setTrainees(new ArrayList<>(userIds));
            // 课程列表
            List<DynamicObject> refCourses =
                    courseMap.getOrDefault(courseList.getLong("id"), Collections.emptyList());
            listValue.setCourseCount(refCourses.size());
            // With no trainees, both lists are set empty and no details are scanned.
            if (userIds.size() == 0) {
                listValue.setCompleteTrainees(new ArrayList<>(16));
                listValue.setLearnTrainees(new ArrayList<>(16));
            } else {
                // 遍历课程列表
                // 计算查询的受训人员学习明细
                Map<Long, List<DynamicObject>> userMap =
                        refCourses.stream()
                                .map(e -> detailMap.getOrDefault(e.getLong("id"), Collections.emptyList()))
                                .flatMap(Collection::stream)
                                .collect(Collectors.groupingBy(k -> k.getLong("user")));
                // 遍历查询到的用户信息
                List<Long> complete =
                        userMap.entrySet().stream()
                                .filter(
                                        k -> {
                                            List<DynamicObject> records = k.getValue();
                                            // A trainee completes the list when the number of
                                            // distinct courses completed in range equals the
                                            // list's course count. With courses A, B, C and
                                            // completions A, A, B the distinct count is 2, not 3,
                                            // so the user is still learning. A list with no
                                            // courses has no details, so nobody completes it and
                                            // all its trainees count as learning.
                                            return userIds.contains(k.getKey())
                                                    && records.stream()
                                                            .filter(isComplete)
                                                            .map(j -> j.getLong("course"))
                                                            .distinct()
                                                            .count() == refCourses.size();
                                        })
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());
                listValue.setCompleteTrainees(complete);
                // 计算剩余的学习中的人员
                complete.forEach(userIds::remove);
                List<Long> learning = new ArrayList<>(userIds);
                listValue.setLearnTrainees(learning);
            }
            listValues.add(listValue);
        }
        // 按照完成率排序
        listValues.sort(
                Comparator.<TrainRptListValue>comparingInt(
                                k -> {
                                    List<Long> trainees = k.getTrainees();
                                    if (trainees.size() == 0) {
                                        return 0;
                                    }
                                    return k.getCompleteTrainees().size() * 100 / k.getTrainees().size();
                                })
                        .thenComparingInt(k -> k.getTrainees().size())
                        .thenComparingInt(k -> k.getCompleteTrainees().size())
                        .reversed());
        // 受训总人数
        List<Long> totalTrainees =
                listValues.stream()
                        .map(TrainRptListValue::getTrainees)
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
        // totalCount counts each user once across all rows.
        int totalCount = totalTrainees.size();
        rptParamMap.put(
                ReportParamEnum.TOTAL_PERSON.getReplaceKey(), new TrainRptSingleParam(String.valueOf(totalCount)));
        // 学习人数
        List<Long> learningTrainees =
                listValues.stream()
                        .map(TrainRptListValue::getLearnTrainees)
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
        int learnCount = learningTrainees.size();
        // A user who is learning in any row counts as learning, so the finished figure below
        // (total minus learning) covers only users who completed every row they belong to. A user
        // done with list X but still learning list Y counts as learning.
        rptParamMap.put(
                ReportParamEnum.LEARN_PERSON.getReplaceKey(), new TrainRptSingleParam(String.valueOf(learnCount)));
        // 完成人数
        rptParamMap.put(
                ReportParamEnum.FINISH_PERSON.getReplaceKey(),
                new TrainRptSingleParam(String.valueOf((totalCount - learnCount))));
        // 完成率
        rptParamMap.put(
                ReportParamEnum.FINISH_RATE.getReplaceKey(),
                new TrainRptSingleParam(
                        totalCount == 0
                                ? "0%"
                                : ((totalCount - learnCount) * 100 / totalCount) + "%"));
        // 课程清单个数
        rptParamMap.put(
                ReportParamEnum.COURSE_LIST_COUNT.getReplaceKey(),
                new TrainRptSingleParam(String.valueOf(assigns.length)));
        // 课程总数
        rptParamMap.put(
                ReportParamEnum.COURSE_COUNT.getReplaceKey(),
                new TrainRptSingleParam(
                        String.valueOf(listValues.stream().mapToInt(TrainRptListValue::getCourseCount).sum())));
        // 课程清单
        rptParamMap.put(
                ReportParamEnum.COURSE_LIST.getReplaceKey(),
                new TrainRptListParam(
                        listValues.stream().map(TrainRptListValue::getCourseList).collect(Collectors.toList())));
        // 课程受训人数
        rptParamMap.put(
                ReportParamEnum.STUDENT_COUNT.getReplaceKey(),
                new TrainRptListParam(
                        listValues.stream().map(e -> e.getTrainees().size()).collect(Collectors.toList())));
        // 课程学习人数
        rptParamMap.put(
                ReportParamEnum.LEARNING_STUDENT.getReplaceKey(),
                new TrainRptListParam(
                        listValues.stream().map(e -> e.getLearnTrainees().size()).collect(Collectors.toList())));
        // 课程完成人数
        rptParamMap.put(
                ReportParamEnum.FINISHED_STUDENT.getReplaceKey(),
                new TrainRptListParam(
                        listValues.stream()
                                .map(e -> e.getCompleteTrainees().size())
                                .collect(Collectors.toList())));
        // 课程完成率
        rptParamMap.put(
                ReportParamEnum.COURSE_LIST_FINISH_RATE.getReplaceKey(),
                new TrainRptListParam(
                        listValues.stream()
                                .map(
                                        e -> {
                                            // The course-list columns follow the sorted row order,
                                            // so the nth entry of each column describes the same
                                            // row. COURSE_LIST_COUNT uses assigns.length, which
                                            // equals the row count, and COURSE_COUNT sums per row,
                                            // so a course list assigned twice contributes its
                                            // courses twice.
                                            List<Long> allTrainee = e.getTrainees();
                                            List<Long> completeTrainee = e.getCompleteTrainees();
                                            // Integer division truncates: 2 of 3 trainees gives
                                            // 66%, and a row with no trainees gives 0% without
                                            // dividing.
                                            return allTrainee.size() == 0
                                                    ? "0%"
                                                    : (completeTrainee.size() * 100 / allTrainee.size()) + "%";
                                        })
                                .collect(Collectors.toList())));

        // 部门维度寻找
        List<Long> allTrainees =
                listValues.stream()
                        .map(TrainRptListValue::getTrainees)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        // Trainee ids are passed without removing duplicates across rows; the result is read as
        // single-entry maps of user id to main org id.
        List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(allTrainees);
        // Empty maps are skipped and the rest are grouped by org id. A user with no main org
        // returned is left out of every department figure.
        Map<Long, List<Long>> orgUserMap =
                userMainOrgId.stream()
                        .map(Map::entrySet)
                        .filter(e -> e.iterator().hasNext())
                        .map(e -> e.iterator().next())
                        .collect(
                                Collectors.groupingBy(
                                        Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
        // 查询部门名称
        QFilter qFilter = new QFilter("id", "in", orgUserMap.keySet());
        // Looks up display names for the org ids found; on a duplicate id the later name is kept.
        DynamicObjectCollection bosOrg = QueryServiceHelper.query("bos_org", "id, name", qFilter.toArray());
        Map<Long, String> orgMap =
                bosOrg.stream()
                        .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (n1, n2) -> n2));
        List<Object> orgList = new ArrayList<>(16);
        List<Object> orgTrainee = new ArrayList<>(16);
        List<Object> orgLearn = new ArrayList<>(16);
        List<Object> orgComplete = new ArrayList<>(16);
        List<Object> orgRate = new ArrayList<>(16);
        // Overall completers are total trainees minus anyone learning anywhere, the same set
        // behind the FINISH_PERSON figure.
        List<Long> completeTrainees = new ArrayList<>(totalTrainees);
        completeTrainees.removeAll(learningTrainees);
        // All five department columns are appended in the same callback, so they stay aligned.
        // Departments come out in the map's iteration order, not sorted.
        orgUserMap.forEach(
                (key, value) -> {
                    // An org whose name was not returned gets an empty string so the columns keep
                    // the same length.
                    orgList.add(orgMap.getOrDefault(key, ""));
                    orgTrainee.add(value.size());
                    // Department completers are the overall completers who belong to this org;
                    // learners are the other members. The rate truncates, e.g. 1 of 3 gives 33%.
                    List<Long> orgCompleteTrainees = new ArrayList<>(completeTrainees);
                    orgCompleteTrainees.retainAll(value);
                    orgComplete.add(orgCompleteTrainees.size());
                    List<Long> orgLearningTrainees = new ArrayList<>(value);
                    orgLearningTrainees.removeAll(orgCompleteTrainees);
                    orgLearn.add(orgLearningTrainees.size());
                    orgRate.add(value.size() == 0 ? "0%" : (orgCompleteTrainees.size() * 100 / value.size()) + "%");
                });
        rptParamMap.put(ReportParamEnum.DEPARTMENT.getReplaceKey(), new TrainRptListParam(orgList));
        rptParamMap.put(
                ReportParamEnum.DEPARTMENT_STUDENT.getReplaceKey(), new TrainRptListParam(orgTrainee));
        rptParamMap.put(
                ReportParamEnum.DEPARTMENT_LEARNING_STUDENT.getReplaceKey(), new TrainRptListParam(orgLearn));
        rptParamMap.put(
                ReportParamEnum.DEPARTMENT_FINISHED_STUDENT.getReplaceKey(),
                new TrainRptListParam(orgComplete));
        rptParamMap.put(
                ReportParamEnum.DEPARTMENT_FINISH_RATE.getReplaceKey(), new TrainRptListParam(orgRate));
        // 受训学生排名
        List<TrainRankListValue> rankListValues = new ArrayList<>(16);
        // 计算用户的课程
        Map<Long, List<DynamicObject>> userMap =
                details.stream().collect(Collectors.groupingBy(e -> e.getLong("user")));
        // The ranking covers every user with any learning detail, whether or not they appear in an
        // assignment; names are fetched for those ids.
        List<Map<String, Object>> userInfo = UserServiceHelper.getUserInfoByID(new ArrayList<>(userMap.keySet()));
        // 根据ID获取名字
        Map<Long, String> userInfoMap =
                (Map) userInfo.stream()
                        .collect(
                                Collectors.toMap(
                                        e -> e.getOrDefault("id", 0L), e -> e.getOrDefault("name", "")));
        // For each user, courses lists the course id of every detail row (a course repeated across
        // rows appears repeatedly), and completes keeps only rows passing the same date-bounded
        // predicate.
        userMap.forEach(
                (key, value) -> {
                    TrainRankListValue rankListValue = new TrainRankListValue();
                    rankListValue.setUserId(key);
                    rankListValue.setCourses(
                            value.stream().map(e -> e.getLong("course")).collect(Collectors.toList()));
                    rankListValue.setCompletes(
                            value.stream()
                                    .filter(isComplete)
                                    .map(e -> e.getLong("course"))
                                    .collect(Collectors.toList()));
                    rankListValues.add(rankListValue);
                });
        // Users are sorted by completed count, highest first; List.sort is stable, so ties keep
        // map iteration order. The sequence column then numbers entries by sorted position
        // starting at 1, and the name column uses an empty string for ids without returned info.
        rankListValues.sort(
                Comparator.<TrainRankListValue>comparingInt(e -> e.getCompletes().size()).reversed());
        // 序号
        rptParamMap.put(
                ReportParamEnum.SEQ.getReplaceKey(),
                new TrainRptListParam(
                        rankListValues.stream()
                                .map(e -> rankListValues.indexOf(e) + 1)
                                .collect(Collectors.toList())));
        // 用户名称
        rptParamMap.put(
                ReportParamEnum.RANKING_STUDENT.getReplaceKey(),
                new TrainRptListParam(
                        rankListValues.stream()
                                .map(e -> userInfoMap.getOrDefault(e.getUserId(), ""))
                                .collect(Collectors.toList())));
        // 课程数量
        rptParamMap.put(
                ReportParamEnum.RANKING_TOTAL_COURSE_COUNT.getReplaceKey(),
                new TrainRptListParam(
                        rankListValues.stream().map(e -> e.getCourses().size()).collect(Collectors.toList())));
        // 完成数量
        rptParamMap.put(
                ReportParamEnum.RANKING_FINISHED_COUNT.getReplaceKey(),
                new TrainRptListParam(
                        rankListValues.stream().map(e -> e.getCompletes().size()).collect(Collectors.toList())));
        // 完成率
        rptParamMap.put(
                ReportParamEnum.RANKING_FINISH_RATE.getReplaceKey(),
                new TrainRptListParam(
                        rankListValues.stream()
                                .map(
                                        e -> {
                                            // Rate is completes over courses with truncation, e.g.
                                            // 3 of 4 gives 75%; a user with no courses gets 0%.
                                            List<Long> rankCourses = e.getCourses();
                                            return rankCourses.size() == 0
                                                    ? "0%"
                                                    : ((e.getCompletes().size() * 100 / rankCourses.size()) + "%");
                                        })
                                .collect(Collectors.toList())));
        // The map holds every single-value placeholder plus four aligned column groups: course
        // lists, departments and the user ranking, each in its own row order.
        return rptParamMap;
    }

    /**
     * Either date may be null; a null start or end leaves that side of the completion window
     * unbounded in isComplete.
     */
    private static Pair<Date, Date> getDateRange(IFormView view) {
        IDataModel model = view.getModel();
        return new Pair((Date) model.getValue("start"), (Date) model.getValue("end"));
    }
}
