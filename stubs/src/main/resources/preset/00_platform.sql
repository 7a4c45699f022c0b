INSERT INTO t_sec_user (FID, FNUMBER, FNAME, FISADMIN) VALUES
  (1, 'administrator', '管理员', '1'),
  (2, 'user01', '普通用户', '0');
INSERT INTO t_org_org (FID, FNUMBER, FNAME) VALUES
  (100000, 'root', '根组织');
