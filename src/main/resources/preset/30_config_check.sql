-- 实施配置中心：配置项健康检查的预置检查项（FIMPL 为检查器类名）
INSERT INTO T_RICC_CONFIG_CHECKITEM (FID, FNUMBER, FNAME, FIMPL, FENABLE, FSTATUS) VALUES
  (1410000000000000001, 'configitems_number_check', '配置项编码重复检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.ConfigItemsNumberCheck', '1', 'C'),
  (1410000000000000002, 'billandbase_pagetype_check', '列表表单类型检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.BillAndBasePageTypeCheck', '1', 'C'),
  (1410000000000000003, 'dynamicform_pagetype_check', '动态表单页面类型检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DynamicFormPageTypeCheck', '1', 'C'),
  (1410000000000000004, 'dynamicform_importtype_check', '动态表单传输方式检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DynamicFormImportTypeCheck', '1', 'C'),
  (1410000000000000005, 'conditionmust_field_check', '条件必录字段检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.ConditionMustFieldCheck', '1', 'C'),
  (1410000000000000006, 'database_fields_check', '数据库字段检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DataBaseFieldsCheck', '1', 'C'),
  (1410000000000000007, 'excelimport_op_check', 'Excel导入操作检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.ExcelImportOpCheck', '1', 'C'),
  (1410000000000000008, 'data_packet_check', '数据打包检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DataPacketCheck', '1', 'C'),
  (1410000000000000009, 'data_preview_check', '数据预览检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DataPreviewCheck', '1', 'C'),
  (1410000000000000010, 'data_sync_check', '数据同步检查', 'kd.sys.ricc.business.configitem.check.configcheckitems.DataSyncCheck', '1', 'C');
