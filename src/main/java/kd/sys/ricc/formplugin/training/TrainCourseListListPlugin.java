/*
 * Adds a "viewdetailcourse" operation to the course-list list, which opens a modal detail form for
 * the focused course list.
 */
package kd.sys.ricc.formplugin.training;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 课程清单list
 */
public class TrainCourseListListPlugin extends AbstractListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Any other operation is left to the default handling.
        if (!"viewdetailcourse".equals(operateKey)) {
            return;
        }
        viewCourseDetail();
    }

    /**
     * 查看课程详情
     */
    private void viewCourseDetail() {
        DynamicObject courseList = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "ricc_courselist");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_coursedetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The stored "courselistid" string is serialized to JSON and passed as the "courseList"
        // parameter of the detail form.
        showParameter.setCustomParam("courseList", SerializationUtils.toJsonString(courseList.getString("courselistid")));
        this.getView().showForm(showParameter);
    }
}
