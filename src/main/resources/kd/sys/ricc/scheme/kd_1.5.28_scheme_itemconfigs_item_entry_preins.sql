-- 实施配置中心：预置集成方案与配置项关联（配置项的方案分录），按配置项的业务对象关联其启动方案与服务流程
DELETE FROM t_ricc_configitems_ricc_schemeentry WHERE FSCHEMEID IN (1700000000000000201, 1700000000000000301, 1700000000000000302);
INSERT INTO t_ricc_configitems_ricc_schemeentry (FENTRYID, FID, FSEQ, FISCTYPE, FSCHEMEID, FSCHEMESTATUS, FENTRYEXPLAIN)
  SELECT c.FID + 5001000000000000000, c.FID, 1, 'isc_data_copy_trigger', 1700000000000000201, '1', '复制源数据中心的目标数据中心'
  FROM t_ricc_configitems c JOIN t_meta_formdesign f ON f.FID = c.FPAGE WHERE f.FNUMBER = 'ricc_destaccount';
INSERT INTO t_ricc_configitems_ricc_schemeentry (FENTRYID, FID, FSEQ, FISCTYPE, FSCHEMEID, FSCHEMESTATUS, FENTRYEXPLAIN)
  SELECT c.FID + 5002000000000000000, c.FID, 2, 'isc_service_flow', 1700000000000000301, '1', '同步目标数据中心的服务流程'
  FROM t_ricc_configitems c JOIN t_meta_formdesign f ON f.FID = c.FPAGE WHERE f.FNUMBER = 'ricc_destaccount';
INSERT INTO t_ricc_configitems_ricc_schemeentry (FENTRYID, FID, FSEQ, FISCTYPE, FSCHEMEID, FSCHEMESTATUS, FENTRYEXPLAIN)
  SELECT c.FID + 5003000000000000000, c.FID, 3, 'isc_service_flow', 1700000000000000302, '1', '按编码同步目标数据中心的服务流程'
  FROM t_ricc_configitems c JOIN t_meta_formdesign f ON f.FID = c.FPAGE WHERE f.FNUMBER = 'ricc_destaccount';
