-- 开发平台：业务云、业务应用、表单元数据（配置项可选的配置表单）
INSERT INTO t_meta_bizcloud (FID, FNUMBER, FNAME) VALUES
  (1001, 'SYS', '系统服务云');
INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FDEPLOYSTATUS) VALUES
  (2001, 'ricc', '实施配置中心', 1001, '2'),
  (2002, 'bos', '基础服务', 1001, '2');
INSERT INTO t_meta_formdesign (FID, FNUMBER, FNAME, FMODELTYPE, FBIZAPPID, FBASEDATAFIELDID, FMASTERID, FPARENTID) VALUES
  (3001, 'ricc_datapacket', '传输包', 'BillFormModel', '2001', 3001, ' ', ' '),
  (3002, 'ricc_destaccount', '目标数据中心', 'BaseFormModel', '2001', 3002, ' ', ' '),
  (3003, 'ricc_configitems', '配置项', 'BaseFormModel', '2001', 3003, ' ', ' '),
  (3004, 'bos_user', '人员', 'BaseFormModel', '2002', 3004, ' ', ' '),
  (3005, 'bos_org', '组织', 'BaseFormModel', '2002', 3005, ' ', ' '),
  (3006, 'ricc_configtree', '配置项分组', 'BaseFormModel', '2001', 3006, ' ', ' ');
INSERT INTO t_meta_formdesign (FID, FNUMBER, FNAME, FMODELTYPE, FBIZAPPID, FBASEDATAFIELDID, FMASTERID, FPARENTID) VALUES
  (3801, 'ricc_packageupload', '上传传输包', 'DynamicFormModel', '2001', 0, ' ', ' ');
INSERT INTO t_meta_formdesign (FID, FNUMBER, FNAME, FMODELTYPE, FBIZAPPID, FBASEDATAFIELDID, FMASTERID, FPARENTID) VALUES
  (3101, 'bos_adminorg', '行政组织', 'BaseFormModel', '2002', 3101, ' ', ' ');
