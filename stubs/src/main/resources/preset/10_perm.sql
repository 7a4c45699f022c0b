-- 实施配置中心预置业务角色：受控配置项的页面加入其禁用权限分录
INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES
  (1407814994422136832, 'ricc_disableadd', '实施配置中心禁用新增'),
  (1407809474541912064, 'ricc_disableedit', '实施配置中心禁用修改');
