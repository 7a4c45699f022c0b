/*
 * Serializable argument bundle for viewing a course, carried by MyCourse as sdkArgs. It holds an
 * auth code, course, resource and class identifiers, source and runtime strings, and a flag for
 * showing the title. Every field has a plain getter and setter with no validation, so unset
 * strings stay null.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;

public class ViewCourse implements Serializable {
    private static final long serialVersionUID = 6069020553216056526L;

    private String authCode;

    private String courseId;
    /**
     * A primitive boolean, so it defaults to false rather than null when never set.
     */
    private boolean showTitle;
    private String source;
    private String runtime;
    private String resourceId;
    private String resourceType;
    private String classId;


    public String getAuthCode() {
        return authCode;
    }

    /**
     * Stored as given; nothing here checks, trims or encodes the value.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
