/*
 * Plain holder for one course list's training figures: the list name object, a course count, and
 * three lists of ids for total, learning and completed trainees. Nothing here keeps the lists
 * consistent with each other.
 */
package kd.sys.ricc.common.entity;

import java.util.List;

public class TrainRptListValue {
    private Object courseList;//课程列表名称
    /**
     * An Integer, so it is null rather than 0 until set.
     */
    private Integer courseCount;//课程数量
    /**
     * Holds a list of Long values, not a single number, even where the field comment speaks of a
     * count.
     */
    private List<Long> trainees;//总人数
    private List<Long> learnTrainees;//学习人数
    private List<Long> completeTrainees;//完学人数

    public Object getCourseList() {
        return courseList;
    }

    public void setCourseList(Object courseList) {
        this.courseList = courseList;
    }

    public Integer getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(Integer courseCount) {
        this.courseCount = courseCount;
    }

    public List<Long> getTrainees() {
        return trainees;
    }

    public void setTrainees(List<Long> trainees) {
        this.trainees = trainees;
    }

    public List<Long> getLearnTrainees() {
        return learnTrainees;
    }

    public void setLearnTrainees(List<Long> learnTrainees) {
        this.learnTrainees = learnTrainees;
    }

    public List<Long> getCompleteTrainees() {
        return completeTrainees;
    }

    public void setCompleteTrainees(List<Long> completeTrainees) {
        this.completeTrainees = completeTrainees;
    }
}
