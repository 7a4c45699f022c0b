/*
 * Finds the schedule plan with the number ricc_datasummary_SKDP_S and runs its first job at once
 * instead of waiting for the plan's trigger. The job is read from the database through DbJobDao
 * and retagged as a business job that did not come from the scheduler. It is then given a group id
 * and passed to JobClient.dispatchToMaster.
 */
package kd.sys.ricc.business.datasummary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据统计帮助类，调度实体是ricc_datasummary_SKDP_S ， 执行器直接执行。
 */
public class DataSummaryHelper {

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private DataSummaryHelper() {
	};
	/**
	 * 调度计划编码：ricc_datasummary_SKDP_S
	 */
	public static final String RICC_DATA_SUMMARY_SKDP_S = "ricc_datasummary_SKDP_S";

	public static DynamicObject getDataSummarySchedulePlan() {
		QFilter qFilter = new QFilter("number", "=", RICC_DATA_SUMMARY_SKDP_S);
		return BusinessDataServiceHelper.loadSingle("sch_schedule", qFilter.toArray());
	}

	/**
	 * 直接执行调度计划中的第一个任务
	 */
	public static void executeSchedulePlan() {
		DynamicObject scheduleplan = getDataSummarySchedulePlan();
		DynamicObjectCollection entryentity = scheduleplan.getDynamicObjectCollection("entryentity");
		// Requires the plan to exist and to have at least one entry; only the first entry's job is
		// run and any others are ignored.
		DynamicObject entryItem = entryentity.get(0);
		String jobnumberid = entryItem.getString("jobnumber.id");
		String scheduleid = scheduleplan.getString("id");
		JobDao jobdao = new DbJobDao();
		// 往数据库中取出任务
		JobInfo jobInfo = jobdao.get(jobnumberid);
		// 调度计划id
		jobInfo.setScheduleId(scheduleid);
		// 是否来自调度任务
		jobInfo.setFromScheduler(false);
		// 组id
		long groupId = 0;
		// Group 0 is the default; the check below replaces it when the job retries or uses a
		// routing mode other than random.
		jobInfo.setGroupId(groupId);
		// 设置任务类型
		jobInfo.setJobType(JobType.BIZ);
		// 设置执行时间
		jobInfo.setExecuteTime(1);
		// 需要重试或非随机路由时，分配新的组id
		if (jobInfo.getRetryTime() > 0 || jobInfo.getRouteMode() != RouteMode.RAMDOM) {
			// Takes a group id from DbJobOperation.getGroupMax so this dispatch is not placed in
			// the shared group 0.
			groupId = DbJobOperation.getGroupMax();
			jobInfo.setGroupId(groupId);
		}
		JobClient.dispatchToMaster(jobInfo);
	}
}
