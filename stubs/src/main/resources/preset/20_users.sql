-- 用户启用；学员：张三、李四（实施一部、实施二部）、王五（无部门），用户类型为职员
UPDATE t_sec_user SET FENABLE = '1';
INSERT INTO t_sec_user (FID, FNUMBER, FNAME, FPHONE, FISADMIN, FENABLE, FISFORBIDDEN) VALUES
  (11, 'zhangsan', '张三', '13800000011', '0', '1', '0'),
  (12, 'lisi', '李四', '13800000012', '0', '1', '0'),
  (13, 'wangwu', '王五', '13800000013', '0', '1', '0');
INSERT INTO t_sec_usertype (FID, FNUMBER, FNAME, FCATEGORY) VALUES (1, 'employee', '职员', '1');
INSERT INTO t_sec_user_usertypes (FPKID, FID, FBASEDATAID) VALUES (1101, 11, 1), (1201, 12, 1), (1301, 13, 1);
INSERT INTO t_org_org (FID, FNUMBER, FNAME) VALUES (100001, 'dept1', '实施一部'), (100002, 'dept2', '实施二部');
INSERT INTO t_sec_user_entryentity (FENTRYID, FID, FSEQ, FDPTID, FISPARTJOB) VALUES (1102, 11, 1, 100001, '0'), (1202, 12, 1, 100002, '0');
-- 通用角色：实施顾问、项目经理（李四、王五为实施顾问）
INSERT INTO t_perm_role (FID, FNUMBER, FNAME, FENABLE) VALUES (2001, 'consultant', '实施顾问', '1'), (2002, 'manager', '项目经理', '1');
INSERT INTO t_perm_userrole (FID, FUSERID, FROLEID) VALUES (2101, 12, 2001), (2102, 13, 2001);
