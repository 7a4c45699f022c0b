/*
 * Serializable holder for one course list: its id and name, two progress counters, a finished flag
 * and the Course entries it contains. The setters store values as given with no checks. Unset
 * fields stay null, 0 or false.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;
import java.util.List;

public class CourseList implements Serializable {
    private static final long serialVersionUID = 7573648351900567644L;
    private String courseListId;
    private String className;
    /**
     * Plain ints with no relation enforced between them, to studyOk, or to the size of
     * classDetailList.
     */
    private int processTotal;
    private int processCurrent;
    private boolean studyOk;
    private List<Course> classDetailList;

    public String getCourseListId() {
        return courseListId;
    }

    public void setCourseListId(String courseListId) {
        this.courseListId = courseListId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getProcessTotal() {
        return processTotal;
    }

    public void setProcessTotal(int processTotal) {
        this.processTotal = processTotal;
    }

    public int getProcessCurrent() {
        return processCurrent;
    }

    public void setProcessCurrent(int processCurrent) {
        this.processCurrent = processCurrent;
    }

    public boolean isStudyOk() {
        return studyOk;
    }

    public void setStudyOk(boolean studyOk) {
        this.studyOk = studyOk;
    }

    public List<Course> getClassDetailList() {
        return classDetailList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getClassDetailList.
     */
    public void setClassDetailList(List<Course> classDetailList) {
        this.classDetailList = classDetailList;
    }
}
