/*
 * Runnable that refreshes cloud learning records for a list of course list IDs. The no-argument
 * constructor fetches the caller's own course lists up front. The other constructor takes the
 * list, a delay and a latch that is counted down when the run ends.
 */
package kd.sys.ricc.business.training.task;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * <pre>
 *    方案学习记录更新
 * </pre>
 */
public class LearnRecordUpdateTask implements Runnable{
    private static final Log log = LogFactory.getLog(LearnRecordUpdateTask.class);

    private final List<Long> courseLists;
    private long sleepTimes = 0L;
    private CountDownLatch countDownLatch;

    /**
     * <pre>
     *    初始化
     * 获取自己拥有的 CourseList 列表调用
     * </pre>
     */
    public LearnRecordUpdateTask(){
        // 获取所有自己有的 CourseList
        courseLists = TrainCourseUtils.getOwnCourseLists();
    }

    /**
     * <pre>
     *    初始化
     * 直接传递 CourseList 调用
     * </pre>
     */
    public LearnRecordUpdateTask(List<Long> courseLists, long sleepTimes, CountDownLatch countDownLatch){
        this.courseLists = courseLists;
        this.sleepTimes = sleepTimes;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run(){
        try{
            // A sleepTimes of 0, the default of the no-argument constructor, skips the delay;
            // otherwise the thread waits that many milliseconds first.
            if(sleepTimes != 0L){
                // 睡眠
                Thread.sleep(sleepTimes);
            }
            // 更新数据
            TrainCourseUtils.updateCloudLearnRecords(courseLists);
        }catch (Exception ex){
            log.error("LearnRecordUpdateTask_updateError",ex);
        }finally {
            // Counting down in finally releases a waiting thread even when the sleep or update
            // throws; the no-argument constructor leaves the latch null.
            if(countDownLatch!=null){
                countDownLatch.countDown();
            }
        }
    }
}
