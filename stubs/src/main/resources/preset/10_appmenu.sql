-- 开发平台：应用菜单（一级菜单的上级是应用；FBLACKLISTED = '1' 是产品屏蔽的菜单）
INSERT INTO t_meta_appmenu (FID, FNAME, FBIZAPPID, FPARENTID, FFORMID, FSEQ, FSHORTCUTICON, FBLACKLISTED) VALUES
  (4001, '传输管理', 2001, 0, NULL, 1, NULL, '0'),
  (4002, '传输包', 2001, 4001, 'ricc_datapacket', 1, NULL, '0'),
  (4003, '目标数据中心', 2001, 4001, 'ricc_destaccount', 2, NULL, '0'),
  (4004, '配置项分组', 2001, 4001, 'ricc_configtree', 3, NULL, '1'),
  (4005, '配置项', 2001, 0, 'ricc_configitems', 2, NULL, '0'),
  (4011, '用户与组织', 2002, 0, NULL, 1, NULL, '0'),
  (4012, '人员', 2002, 4011, 'bos_user', 1, NULL, '0'),
  (4013, '组织', 2002, 4011, 'bos_org', 2, NULL, '0');
