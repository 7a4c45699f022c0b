-- 实施配置中心：数据统计的调度作业与调度计划（后台更新直接执行计划的第一个作业）
INSERT INTO t_sch_job (FID, FNUMBER, FNAME, FTASKCLASSNAME, FAPPID) VALUES
  (1391000000000000001, 'ricc_datasummary_SKDP_J', '配置数据统计', 'kd.sys.ricc.business.datasummary.DataSummaryTask', 'ricc');
INSERT INTO t_sch_schedule (FID, FNUMBER, FNAME, FSTATUS) VALUES
  (1391000000000000002, 'ricc_datasummary_SKDP_S', '配置数据统计计划', 'C');
INSERT INTO t_sch_scheduleentry (FENTRYID, FID, FSEQ, FJOBNUMBERID) VALUES
  (1391000000000000003, 1391000000000000002, 1, 1391000000000000001);
