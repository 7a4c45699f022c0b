/*
 * Serializable container that groups course lists with a view event, a method name, ViewCourse
 * arguments and an rdgroup string. It only stores and returns the values it is given.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;
import java.util.List;

public class MyCourse implements Serializable {
    private static final long serialVersionUID = -4091416276931241885L;

    /**
     * Each CourseList holds its own Course entries, so this is a two-level list.
     */
    private List<CourseList> courseList;

    private String viewEvent;

    private String method;

    /**
     * ViewCourse implements Serializable, which keeps this field serializable along with the rest.
     */
    private ViewCourse sdkArgs;


    private String rdgroup;

    public List<CourseList> getCourseList() {
        return courseList;
    }

    public void setCourseList(List<CourseList> courseList) {
        this.courseList = courseList;
    }

    public String getViewEvent() {
        return viewEvent;
    }

    public void setViewEvent(String viewEvent) {
        this.viewEvent = viewEvent;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public ViewCourse getSdkArgs() {
        return sdkArgs;
    }

    public void setSdkArgs(ViewCourse sdkArgs) {
        this.sdkArgs = sdkArgs;
    }

    public String getRdgroup() {
        return rdgroup;
    }

    public void setRdgroup(String rdgroup) {
        this.rdgroup = rdgroup;
    }
}
