INSERT INTO t_sec_user (FID, FNUMBER, FNAME, FPHONE, FISADMIN) VALUES
  (1, 'administrator', '管理员', '13800000001', '1'),
  (2, 'user01', '普通用户', '13800000002', '0');
INSERT INTO t_org_org (FID, FNUMBER, FNAME) VALUES
  (100000, 'root', '根组织');
