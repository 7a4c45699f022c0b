/*
 * Runs training work on one shared pool named RICC_TRAINING, created at class load with size 8;
 * submit drops the returned Future, so callers never wait for a task.
 */
package kd.sys.ricc.business.training;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class TrainThreadUtils {

    private static final ExecutorService trainExecuteService = ThreadPools.newExecutorService("RICC_TRAINING",8);

    /**
     * <pre>
     *    提交任务到训练线程池
     * </pre>
     *
     * @param runnable
     */
    public static void submit(Runnable runnable){
        trainExecuteService.submit(runnable);
    }
}
