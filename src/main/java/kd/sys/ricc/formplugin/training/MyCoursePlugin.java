/*
 * Shows the current user's courses on a training page and handles the page's custom events for
 * opening a course and changing its learning status. On new data the "loadPageData" key is passed
 * to invokeCloudCheck, and getExecMap maps that key to updateAndLoadPageData. That method
 * refreshes learn records on a background task, waits briefly for it, then pushes course data to
 * the front end under "course". A "cloudBindingFail" cache flag, set by dealFailClosedBack, tells
 * beforeClosed to skip the learn-record refresh it otherwise submits on close.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sys.ricc.business.training.TrainCommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.business.training.TrainThreadUtils;
import kd.sys.ricc.business.training.task.LearnRecordUpdateTask;
import kd.sys.ricc.common.entity.MyCourse;
import kd.sys.ricc.common.entity.ViewCourse;

public class MyCoursePlugin extends AbstractFormPlugin implements TrainCommonMethod {

    private static final Log log = LogFactory.getLog(MyCoursePlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        TrainCourseUtils.updateRoleUserMap();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The key must match the one registered in getExecMap.
        invokeCloudCheck(this, "loadPageData");
    }

    @Override
    public Map<String, Supplier<String>> getExecMap() {
        Map<String, Supplier<String>> execMap = new HashMap<>(16);
        execMap.put("loadPageData", this::updateAndLoadPageData);
        return execMap;
    }

    /**
     * The page is loaded whether the wait ends normally, times out or is interrupted, so a slow
     * refresh only delays the page by up to five seconds and may show older records. Always
     * returns null.
     */
    private String updateAndLoadPageData() {
        List<Long> courseListIds = TrainCourseUtils.getOwnCourseLists();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The latch has a count of one, so a single countDown from the task ends the wait.
        LearnRecordUpdateTask learnRecordUpdateTask = new LearnRecordUpdateTask(courseListIds, 0L, countDownLatch);
        TrainThreadUtils.submit(learnRecordUpdateTask);
        boolean isNotTimeOut = true;
        try {
            // wait at most five seconds for the learn records to be refreshed
            isNotTimeOut = countDownLatch.await(5L, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("learnRecordUpdateTask_init_error", e);
        }
        // The list fetched above is reused rather than queried again, so the task and the page
        // work on the same lists.
        loadPageData(() -> courseListIds);
        if (!isNotTimeOut) {
            log.error("learnRecordUpdateTask_init_timeOut");
        }
        return null;
    }

    private void loadPageData() {
        loadPageData(TrainCourseUtils::getOwnCourseLists);
    }

    private void loadPageData(Supplier<List<Long>> courseListIds) {
        updateFrontData("course", getMyCourse(courseListIds));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only the part before the first underscore picks the action, so "viewCourse_12" is
        // handled as "viewCourse".
        String[] split = eventName.split("_");
        if ("viewCourse".equals(split[0])) {
            viewCourse(eventArgs);
        } else if ("updateCourseStatus".equals(split[0])) {
            JSONObject args = JSONObject.parseObject(eventArgs);
            Integer statusIndex = args.getInteger("status");
            String courseId = args.getString("courseId");
            // A missing or zero status or an empty course id is ignored.
            if (statusIndex == null || statusIndex == 0 || StringUtils.isEmpty(courseId)) {
                return;
            }
            // For example, status 1 gives "complete", and any other non-zero value, such as 2,
            // gives "learning".
            String status = statusIndex == 1 ? "complete" : "learning";
            QFilter qFilter = new QFilter("videoid", "=", courseId);
            String courseListId = args.getString("courseListId");
            QFilter listQFilter = new QFilter("courselistid", "=", courseListId);
            DynamicObject courseList = QueryServiceHelper.queryOne("ricc_courselist",
                    "id", listQFilter.toArray());
            // If no course list matches, the filter keeps only the video id, so every course row
            // with that video across all lists is updated for the current user.
            if (courseList != null) {
                qFilter.and("courselist", "=", courseList.getLong("id"));
            }
            DynamicObjectCollection courses = QueryServiceHelper.query("ricc_course",
                    "id", qFilter.toArray());
            courses.forEach(k ->
                TrainCourseUtils.updateCourseStatus(k.getLong("id"), UserServiceHelper.getCurrentUserId(), status)
            );
        }
    }

    private void viewCourse(String eventArgs) {
        JSONObject args = JSONObject.parseObject(eventArgs);
        String classId = args.getString("classId");
        QFilter qFilter = new QFilter("courseid", "=", classId);
        DynamicObject course = BusinessDataServiceHelper.loadSingle("ricc_course", qFilter.toArray());
        // Customised courses open their own URL and are marked in place, after which the page is
        // reloaded. All other courses are asked for viewer arguments, which are sent to the front
        // end together with the full course data.
        boolean customizationCourse = TrainCourseUtils.isCustomizationCourse(course);
        if (customizationCourse) {
            String url = course.getString("url");
            getView().openUrl(url);
            TrainCourseUtils.updateCustomCourseStatus(course.getLong("id"), UserServiceHelper.getCurrentUserId());
            loadPageData();
        } else {
            CustomApiResult<ViewCourse> result = TrainCourseUtils.getViewCourse(course);
            if (!result.isStatus()) {
                getView().showErrorNotification(result.getMessage());
                return;
            }
            MyCourse myCourse = getMyCourse(TrainCourseUtils::getOwnCourseLists);
            // "viewParam" with the SDK arguments tells the front end to open the course viewer,
            // instead of only refreshing the list.
            myCourse.setMethod("viewParam");
            myCourse.setSdkArgs(result.getData());
            updateFrontData("course", myCourse);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        dealClosedCallBack(event);
    }

    @Override
    public void dealFailClosedBack(String actionId) {
        // Only actions prefixed "CloudBinding" set the flag and close the form; other failures are
        // ignored here.
        if (actionId.startsWith("CloudBinding")) {
            putCache("cloudBindingFail", Boolean.TRUE);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Defaults to false when nothing is cached, so a normal close still refreshes learn
        // records.
        Boolean cloudBindingFail = getCache("cloudBindingFail", Boolean.class, () -> false);
        if (cloudBindingFail) {
            return;
        }
        LearnRecordUpdateTask learnRecordUpdateTask = new LearnRecordUpdateTask();
        TrainThreadUtils.submit(learnRecordUpdateTask);
    }

    private MyCourse getMyCourse(Supplier<List<Long>> supplier) {
        MyCourse myCourse = TrainCourseUtils.getCourseFrontData(supplier.get());
        // The "status" form parameter becomes the group sent to the front end, and "all" is used
        // when it is missing or empty.
        String status = (String) getCustomFormParam("status");
        if (StringUtils.isEmpty(status)) {
            status = "all";
        }
        myCourse.setRdgroup(status);
        return myCourse;
    }
}
