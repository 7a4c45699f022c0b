/*
 * Backs the course list. A clicked course either opens its own URL, when TrainCourseUtils marks it
 * as a customization course, or is fetched as view data and shown in a modal viewer. The data
 * provider loads the page's course entities from cache in one call. It relabels customization
 * courses as type "customization" and rewrites each row's time from its type and stored time.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.training.TrainCourseUtils;
import kd.sys.ricc.common.entity.ViewCourse;

/**
 * @description 课程list
 */
public class TrainCourseListPlugin extends AbstractListPlugin {


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getRowIndex();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // The clicked row is matched by row key against the current selection. If it is not there,
        // the method returns before cancelling, so the default link action still runs.
        Optional<ListSelectedRow> optional = selectedRows.stream().filter(e -> e.getRowKey() == rowIndex).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        args.setCancel(true);
        ListSelectedRow selectedRow = optional.get();
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        // The full course is loaded from cache because the customization check and the URL need
        // fields of the course entity.
        DynamicObject course = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "ricc_course");
        if (TrainCourseUtils.isCustomizationCourse(course)) {
            this.getView().openUrl(course.getString("url"));
            return;
        }
        CustomApiResult<ViewCourse> result = TrainCourseUtils.getViewCourse(course);
        // If fetching the view data fails, the server message is shown and no viewer opens.
        if (!result.isStatus()) {
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_viewcourse");
        // The viewer has no close button. It receives the course key and the view data as a JSON
        // string.
        showParameter.setShowClose(false);
        showParameter.setCustomParam("courseId", primaryKeyValue);
        showParameter.setCustomParam("viewCourse", JSON.toJSONString(result.getData()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // All courses on the page are fetched in one cache call, keyed by primary key, so
                // the loop needs no load per row.
                Map<Object, DynamicObject> courseMap = BusinessDataServiceHelper.loadFromCache(data.stream().map(DataEntityBase::getPkValue).toArray(), "ricc_course");
                for (DynamicObject datum : data) {
                    String type = datum.getString("type");
                    Object pkValue = datum.getPkValue();
                    DynamicObject course = courseMap.get(pkValue);
                    // The relabelled type is written to the page data and is also passed to
                    // getCourseTime, so customization courses get their time formatted as
                    // "customization".
                    if (TrainCourseUtils.isCustomizationCourse(course)) {
                        type = "customization";
                        datum.set("type", type);
                    }
                    String time = datum.getString("time");
                    datum.set("time", TrainCourseUtils.getCourseTime(type, time));
                }
                return data;
            }
        });
    }
}
