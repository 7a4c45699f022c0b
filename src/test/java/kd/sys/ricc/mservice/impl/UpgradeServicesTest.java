/*
 * Runs several upgrade services by class name through the shell's upgrade command, then checks
 * their log text and the tables they rewrite. Most tests run a service a second time to show it
 * finds nothing to change or skips data that already exists. Each test seeds only the rows it
 * needs, with raw SQL or presetParamsAndGroups.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 升级服务
 */
public class UpgradeServicesTest extends ShellTestCase {

    /**
     * Package prefix for the services in mservice.impl; the class name is appended.
     */
    private static final String PKG = "upgrade kd.sys.ricc.mservice.impl.";

    @Test
    public void configItemPageNumbersBecomeFormIds() {
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FPAGE, FRIGHTPAGE) VALUES (21, 'c_dest', 'ricc_destaccount', 'ricc_destaccount')");
        // Page keys stored as form numbers are rewritten as ids, so ricc_destaccount becomes 3002
        // in both columns.
        String out = run("upgrade kd.sys.ricc.api.service.UpgradeConfigItemServiceImpl");
        assertTrue(out, out.contains("page修改 原key值：ricc_destaccount，新key值：3002") && out.contains("rightpage修改 总配置数：1，成功配置数：1"));
        assertEquals("3002|3002", sqlValue("SELECT FPAGE || '|' || FRIGHTPAGE FROM t_ricc_configitems WHERE FID = 21"));
        // A second run finds only ids and logs no key change.
        assertTrue(!run("upgrade kd.sys.ricc.api.service.UpgradeConfigItemServiceImpl").contains("原key值"));
    }

    @Test
    public void extJarServiceRemovesOnlyTheRiccJar() {
        run("sql INSERT INTO T_BOS_EXTJAR (FID, FNUMBER) VALUES (1, 'bamp-ricc-dynamic-1.0.jar'), (2, 'other-1.0.jar')");
        // The bamp-ricc-dynamic jar row is removed and other-1.0.jar is kept.
        assertTrue(run(PKG + "NewUpgradeExtJarServiceImpl").contains("LOG ricc热部署jar包清除缓存和数据库数据结束"));
        assertEquals("other-1.0.jar", sqlValue("SELECT LISTAGG(FNUMBER, ',') FROM T_BOS_EXTJAR"));
    }

    @Test
    public void parameterHistoryGetsThePresetControlRows() {
        // Without a parameter configuration, the service stops at once with nothing to do.
        assertTrue(run(PKG + "InsertEntryServiceImpl").contains("当前还未进行参数配置，无需处理，升级完成。"));
        presetParamsAndGroups();
        assertTrue(run(PKG + "InsertEntryServiceImpl").contains("参数配置历史数据升级成功！"));
        // Four environment entries are added in sequence order DEV, SIT, UAT, PROD, and the
        // configuration type becomes '2'.
        assertEquals("DEV,SIT,UAT,PROD", sqlValue("SELECT LISTAGG(FENVTYPEINFO, ',') WITHIN GROUP (ORDER BY FSEQ) FROM T_RICC_ENVENTRY"));
        assertEquals("2", sqlValue("SELECT FCONFIGTYPE FROM T_RICC_INITCONFIG"));
        // Running again keeps the count at four instead of adding duplicates.
        run(PKG + "InsertEntryServiceImpl");
        assertEquals(4L, sqlValue("SELECT COUNT(*) FROM T_RICC_ENVENTRY"));
        // 参数配置存在其它内码下时也统一为固定内码
        assertTrue(run("sql UPDATE T_RICC_INITCONFIG SET FID = 42", PKG + "InsertEntryServiceImpl").contains("参数配置历史数据升级成功！"));
        // The configuration that was moved to FID 42 is rewritten back to the fixed id.
        assertEquals(1367275628033736704L, ((Number) sqlValue("SELECT FID FROM T_RICC_INITCONFIG")).longValue());
    }

    @Test
    public void schemeConfigHistoryFollowsTheDeployAndImportFlags() {
        // With no scheme configuration row, the service reports empty data and stops.
        assertTrue(run(PKG + "UpgradeSchemeConfigServiceImpl").contains("同步方案配置数据为空，不需要升级处理"));
        run("sql INSERT INTO T_RICC_SCHEMECONFIG (FID, FINITSTATUS, FISDEPLOYOK, FISIMPORTED) VALUES (1384008697021203456, '2', '1', '1')",
                PKG + "UpgradeSchemeConfigServiceImpl");
        // When deployed and imported, the scheme gets init status 3 and seven entries with task
        // status '3'.
        assertEquals("3:7", sqlValue("SELECT MIN(c.FINITSTATUS) || ':' || COUNT(*) FROM T_RICC_SCHEMECONFIG c JOIN T_RICC_SCHEMECONENTRY e "
                + "ON e.FID = c.FID WHERE e.FTASKSTATUS = '3'"));
        run("sql UPDATE T_RICC_SCHEMECONFIG SET FISIMPORTED = '0'", PKG + "UpgradeSchemeConfigServiceImpl");
        // With FISIMPORTED '0', the init status becomes '1' instead.
        assertEquals("1", sqlValue("SELECT FINITSTATUS FROM T_RICC_SCHEMECONFIG"));
    }

    @Test
    public void entryServicesLeaveTheWizardsRows() {
        // The range holds eight ids; skipping one leaves seven entries, all with task status '3'.
        run("sql INSERT INTO T_RICC_SCHEMECONFIG (FID) VALUES (1384008697021203456)",
                "sql INSERT INTO T_RICC_SCHEMECONENTRY (FENTRYID, FID, FTASKSTATUS) SELECT X, 1384008697021203456, '3' FROM SYSTEM_RANGE("
                        + "1553603468705404928, 1553603468705404935) WHERE X <> 1553603468705404931");
        // Splitting on the success text gives three parts, meaning the text appears twice, once
        // for each service.
        assertTrue(run(PKG + "UpgradeScAddItemEntryServiceImpl", PKG + "BaseDataHiddenServiceImpl").split("数据升级成功").length == 3);
        // Both counts stay at seven: neither service changes task status, adds rows or removes
        // rows.
        assertEquals(7L, sqlValue("SELECT COUNT(*) FROM T_RICC_SCHEMECONENTRY WHERE FTASKSTATUS = '3'"));
        assertEquals(7L, sqlValue("SELECT COUNT(*) FROM T_RICC_SCHEMECONENTRY"));
    }

    @Test
    public void transferAppIsImportedOnce() {
        // The first run imports the app row with the fixed id; the second sees it and skips.
        assertTrue(run(PKG + "InsertTransferApiImpl").contains("LOG 导入成功！"));
        assertEquals("ricc", sqlValue("SELECT FNUMBER FROM T_OPENAPI_3RDAPPS WHERE FID = 1221565576556577792"));
        assertTrue(run(PKG + "InsertTransferApiImpl").contains("LOG 数据已存在,无需升级。"));
    }

    @Test
    public void staleUnconfirmedScheduleRecordsWithARiccLogGo() {
        // Of three rows with status '0', only t1 is both recent and matched by a t_ricc_log task
        // id; t2 is ten days old, t3 has no log, and both remain.
        run("sql INSERT INTO T_SCH_JOBFORM (FID, FTASKID, FSTATUS, FCREATETIME) VALUES (1, 't1', '0', CURRENT_TIMESTAMP), "
                        + "(2, 't2', '0', DATEADD('DAY', -10, CURRENT_TIMESTAMP)), (3, 't3', '0', CURRENT_TIMESTAMP)",
                "sql INSERT INTO t_ricc_log (FID, FTASKID, FOPTIME) VALUES (51, 't1', CURRENT_TIMESTAMP), (52, 't2', CURRENT_TIMESTAMP)");
        assertTrue(run(PKG + "UpgradeRiccScheduleDataServiceImpl").contains("处理taskid：[[t1]]"));
        assertEquals("t2,t3", sqlValue("SELECT LISTAGG(FTASKID, ',') WITHIN GROUP (ORDER BY FID) FROM T_SCH_JOBFORM"));
    }
}
