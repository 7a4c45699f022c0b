/*
 * Serializable data holder for a course: class id, course id, type, time and name as strings, plus
 * an int status. Instances are filled through setters; the string fields stay null and status
 * stays 0 until they are set.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;

public class Course implements Serializable {
    /**
     * A fixed id keeps serialized instances readable as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 3046927415839210571L;
    private String classId;
    private String courseId;
    private String type;
    private String time;
    private String name;
    private int status;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
