/*
 * Callback contract whose update hook receives task info and ignores it by default.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.schedule.api.TaskInfo;

public interface TaskIf {
   
    /**
     * 任务信息更新时的回调，默认不做处理
     * @param taskInfo
     */
    default void ifUpdate(TaskInfo taskInfo) {
        
    }
}
