// Stand-in for the Kingdee platform's job DAO: the jobs of the schedule service.
package kd.bos.schedule.api;

public interface JobDao {

    /** the job by its id; null when there is no such job */
    JobInfo get(String jobId);
}
