// Stand-in for the Kingdee platform's job DAO on the database: a job is a sch_job row (task class, app, parameters as JSON).
package kd.bos.schedule.dao.dbImpl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DbJobDao implements JobDao {

    @Override
    public JobInfo get(String jobId) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(Long.parseLong(jobId.trim()), "sch_job");
        if (job == null) {
            return null;
        }
        JobInfo info = new JobInfo();
        info.setName(job.getString("name"));
        info.setJobType(JobType.BIZ);
        info.setTaskClassname(job.getString("taskclassname"));
        info.setAppId(job.getString("appid"));
        String params = job.getString("params");
        info.setParams(params == null || params.trim().isEmpty() ? new java.util.HashMap<String, Object>() : JSON.parseObject(params));
        info.setRunByUserId(RequestContext.get().getCurrUserId());
        return info;
    }
}
