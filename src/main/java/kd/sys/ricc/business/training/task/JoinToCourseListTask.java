/*
 * Runnable that adds the given users to a course assignment through
 * TrainCourseUtils.joinToCourseList, so the work can be queued on a thread pool.
 */
package kd.sys.ricc.business.training.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.training.TrainCourseUtils;

public class JoinToCourseListTask implements Runnable{
    private static final Log log = LogFactory.getLog(JoinToCourseListTask.class);
    private final DynamicObject courseAssign;
    private final List<Long> userIds;
    public JoinToCourseListTask(DynamicObject courseAssign, List<Long> userIds){
        this.courseAssign = courseAssign;
        this.userIds = userIds;
    }
    @Override
    public void run(){
        try{
            TrainCourseUtils.joinToCourseList(courseAssign,userIds);
        }catch (Exception ex){
            log.error("JoinToCourseListTask_joinError",ex);
        }
    }
}
