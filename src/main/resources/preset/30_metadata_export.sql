-- 实施配置中心：元数据导出的预置配置项（元数据子传输包绑定此项，导入时由 MetaDataDeployImpl 部署）
INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FIMPORTTYPE, FPLUGIN, FRELYLEVEL, FISPRESET, FENABLE, FSTATUS, FORDERFIELD) VALUES
  (1372332741948866560, 'ricc_metadata_export', '元数据导出', 'custom',
   'kd.sys.ricc.business.datapacket.core.impl.metadata.MetaDataDeployImpl', 1, '1', '1', 'C', '0');
