// Stand-in for the Kingdee platform's job client: a job sent to the schedule master runs on the executor.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;

public final class JobClient {

    private JobClient() {
    }

    /** sends the job to run; the id of its task */
    public static String dispatchToMaster(JobInfo jobInfo) {
        return ExecutorService.getInstance().dispatch(jobInfo);
    }
}
