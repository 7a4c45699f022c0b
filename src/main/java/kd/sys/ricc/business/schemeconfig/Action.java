/*
 * Contract for a trackable step. It holds id, name, status, message and times, with no-op or empty
 * defaults for the optional ones, plus execute to run the step and isOver to report it done.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.Date;

/**
 * 任务抽象
 */
public interface Action {

    Long getId();

    default void setId(Long id) {}

    default String getName() {
        return "";
    }

    default void setName(String name) {}

    int getStatus();

    void setStatus(int status);

    StringBuilder getMsg();

    void setMsg(StringBuilder msg);

    default Date getStartTime() {
        return null;
    }

    default void setStartTime(Date startTime) {}

    default Date getEndTime() {
        return null;
    }

    default void setEndTime(Date endTime) {}

    void execute();

    boolean isOver();
}
