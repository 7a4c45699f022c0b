-- 实施配置中心：在线传输时源环境登录目标环境所用的OpenAPI第三方应用ricc
INSERT INTO T_OPENAPI_3RDAPPS (FID, FNUMBER, FNAME, FENABLE) VALUES (1221565576556577792, 'ricc', '实施配置中心', '1');
