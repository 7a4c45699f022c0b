/*
 * Upgrade step run before the SQL scripts that moves existing parameter-configuration data onto
 * one fixed configuration id. If T_RICC_INITCONFIG has no rows, it reports that nothing is needed.
 * Otherwise, in a new transaction, it reassigns FID on the config and controlled-user tables. When
 * the stored environment entries differ in count from the preset strong-control entries, it
 * deletes them and re-inserts them from the preset; getEnvEntryList supplies the stored entries
 * for that count comparison.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @description: 更新迭代安装包时，跑历史参数配置的数据写入新的分录，
 */
public class InsertEntryServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(InsertEntryServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult configUpgradeResult = new UpgradeResult();
        configUpgradeResult.setSuccess(true);
        String sql = "SELECT fenvrole FROM T_RICC_INITCONFIG";
        // ResultSet::next makes this true as soon as the config table has any row, regardless of
        // its content.
        boolean isExistInitConfig = DB.query(DBRoute.of("sys"), sql, ResultSet::next);
        StringBuilder logInfo = new StringBuilder();
        if (!isExistInitConfig) {
            logInfo.append(ResManager.loadKDString("当前还未进行参数配置，无需处理，升级完成。", "InsertEntryServiceImpl_0",
                "sys-ricc-platform"));
            configUpgradeResult.setLog(logInfo.toString());
            // 当前还未进行参数配置，无需处理，升级完成。
            return configUpgradeResult;
        }
        // Preset entries are read before the transaction starts; a null or empty result skips the
        // rebuild step, but the FID updates still run.
        JSONArray controlJson = SysParaUtil.getControlEntryPreData(ControlMode.STRONG_CONTROL.getMode());
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 将参数配置相关数据统一归属到固定的配置ID
                DBRoute sysRoute = DBRoute.of("sys");
                // 1.参数配置表统一使用固定配置ID
                String initConfigSql =
                    "UPDATE T_RICC_INITCONFIG SET FID = 1367275628033736704;";
                // These UPDATEs have no WHERE clause, so every row in each table gets the fixed
                // id.
                DB.execute(sysRoute, initConfigSql);
                // 2.管控用户表统一使用固定配置ID
                String controlledUsersSql =
                    "UPDATE T_RICC_CONTROLLEDUSERS SET FID = 1367275628033736704;";
                DB.execute(sysRoute, controlledUsersSql);
                // 3.控制环境分录与预置数据条数不一致时按预置数据重建
                if (controlJson != null && !controlJson.isEmpty()) {
                    int controlJsonSize = controlJson.size();
                    List<Map<String, Object>> envEntryList = getEnvEntryList();
                    // Only the counts are compared. With 5 preset entries and 5 stored rows
                    // nothing is rebuilt even if their flags differ, while 5 against 3 deletes the
                    // 3 and inserts 5.
                    if (envEntryList.size() != controlJsonSize) {
                        // 预置数据与已有分录不一致，配置类型更新为 2
                        String upConfigTypeSql = "UPDATE T_RICC_INITCONFIG SET FCONFIGTYPE = '2';";
                        DB.execute(sysRoute, upConfigTypeSql);
                        log.info(String.format(
                            "参数配置数据库已存在数据和预置的管控数据不一致，预置数据%s条，数据库已存在数据%s条", controlJsonSize,
                            envEntryList.size()));
                        logInfo.append(
                            String.format(ResManager.loadKDString(
                                "参数配置数据库已存在数据和预置的管控数据不一致，预置数据%1$s条，数据库已存在数据%2$s条。", "InsertEntryServiceImpl_1",
                                "sys-ricc-platform"), controlJsonSize, envEntryList.size()));
                        // 删除当前配置下的全部环境分录
                        String deleteEnvEntry =
                            "DELETE FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
                        DB.execute(sysRoute, deleteEnvEntry);
                        List<Object[]> entryList = new ArrayList<>(controlJsonSize);
                        // One generated id is made per preset item, and ids[i] becomes the
                        // FENTRYID of item i.
                        long[] ids = DB.genLongIds("t_ricc_enventry", controlJsonSize);
                        for (int i = 0; i < controlJsonSize; i++) {
                            JSONObject controlItem = controlJson.getJSONObject(i);
                            // 按插入语句的列顺序组装分录数据
                            Object[] fields =
                                new Object[] {1367275628033736704L, controlItem.getInteger("candownloadpacket"),
                                    controlItem.getInteger("canuploadpacket"), ids[i],
                                    controlItem.getInteger("canremotesync"), controlItem.getInteger("canaddpacket"),
                                    controlItem.getInteger("canmetapack"), controlItem.getInteger("cancreatepacket"),
                                    controlItem.getString("uploadpacketstatus"),
                                    controlItem.getString("envtyperemark"), controlItem.getInteger("canonekeypack"),
                                    controlItem.getInteger("seq"), controlItem.getString("envtypeinfo"),
                                    controlItem.getString("changepermtype")};
                            entryList.add(fields);
                        }
                        // Each field array follows this column list exactly: FID first, then the
                        // download and upload flags, then FENTRYID fourth, and so on to
                        // FCHANGEPERMTYPE. Reordering either side shifts values into the wrong
                        // columns.
                        String enventrySql =
                            "INSERT INTO T_RICC_ENVENTRY(FID,FCANDOWNLOADPACKET,FCANUPLOADPACKET,FENTRYID,FCANREMOTESYNC,FCANADDPACKET,FCANMETAPACK,FCANCREATEPACKET,FUPLOADPACKETSTATUS,FENVTYPEREMARK,FCANONEKEYPACK,FSEQ,FENVTYPEINFO,FCHANGEPERMTYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // All rows are inserted in one batch inside the same transaction as the
                        // delete.
                        DB.executeBatch(sysRoute, enventrySql, entryList);
                    }
                }
            } catch (Exception ex) {
                log.error("参数配置升级失败：", ex);
                // Any exception marks the transaction for rollback, which covers the FID updates
                // too. It then returns a failed result whose log keeps whatever text was gathered
                // so far.
                txHandle.markRollback();
                configUpgradeResult.setSuccess(false);
                configUpgradeResult.setLog(logInfo.toString());
                configUpgradeResult
                    .setErrorInfo(String.format(ResManager.loadKDString("参数配置升级失败：%s", "InsertEntryServiceImpl_2",
                        "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(ex)));
                return configUpgradeResult;
            }
        }
        // Reached whenever no exception occurred, whether or not the entries were rebuilt.
        logInfo.append(ResManager.loadKDString("参数配置历史数据升级成功！", "InsertEntryServiceImpl_3", "sys-ricc-platform"));
        configUpgradeResult.setLog(logInfo.toString());
        return configUpgradeResult;
    }

    /**
     * 查询当前环境下参数配置的控制方式分录下的管控数据方案
     */
    public static List<Map<String, Object>> getEnvEntryList() {
        String sql = "SELECT fid,fentryid FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
        return DB.query(DBRoute.of("sys"), sql, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<>(10);
                while (rs.next()) {
                    Map<String, Object> item = new LinkedHashMap<>(16);
                    item.put("id", rs.getObject("fid"));
                    item.put("fentryid", rs.getObject("fentryid"));
                    list.add(item);
                }
                return list;
            }
        });
    }

}
