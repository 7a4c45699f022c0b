/*
 * Pairs one user id with two lists of course ids; both lists are null until set, and the setters
 * keep the given list reference.
 */
package kd.sys.ricc.common.entity;

import java.util.List;

public class TrainRankListValue {
    private Long userId;//受训人员
    private List<Long> courses;//课程
    private List<Long> completes;//已完成的课程

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<Long> getCourses() {
        return courses;
    }

    public void setCourses(List<Long> courses) {
        this.courses = courses;
    }

    public List<Long> getCompletes() {
        return completes;
    }

    public void setCompletes(List<Long> completes) {
        this.completes = completes;
    }
}
