/*
 * Runs the scheme configuration wizard from refusal for a non-administrator through a successful
 * initialisation, a reset, a failing initialisation and a factory restore. TASK_ROWS reads all
 * seven task statuses as one string, so each stage is checked with one comparison.
 */
package kd.sys.ricc.formplugin.schemeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 同步方案配置向导，初始化的七个子任务，重置设置与恢复出厂设置
 */
public class SynSchemeConfigFormPluginTest extends ShellTestCase {

    /**
     * Statuses joined in FSEQ order with no separator; a freshly opened wizard reads 1111111.
     */
    private static final String TASK_ROWS = "SELECT GROUP_CONCAT(FTASKSTATUS ORDER BY FSEQ SEPARATOR '') FROM T_RICC_SCHEMECONENTRY";

    @Test
    public void wizardSetsUpTheIscLinkThenResetsAndRestoresFactorySettings() throws Exception {
        presetPacketItem();
        startTarget(18510);
        assertTrue(run("user user01", "open ricc_schemeconfig").contains("OPEN REFUSED ricc_schemeconfig: 当前用户不是管理员，不能使用管理员功能。"));
        run("user administrator", "open ricc_schemeconfig");
        assertEquals("1111111", sqlValue(TASK_ROWS));
        assertEquals("集成方案导入", sqlValue("SELECT FTASK_NAME FROM T_RICC_SCHEMECONENTRY WHERE FSEQ = 1"));
        assertTrue(run("set current_sys_url abc", "op begininit").contains("TIP: 地址格式不正确"));
        // A malformed address stops before an init task id is stored.
        assertEquals("", sqlValue("SELECT COALESCE(FINITTASKID, '') FROM T_RICC_SCHEMECONFIG"));

        assertTrue(setUpIscLink(18510).contains("SUCCESS: 初始化任务开始执行"));
        assertEquals("3333333", sqlValue(TASK_ROWS));
        assertEquals("测试连接成功|部署成功", sqlValue("SELECT GROUP_CONCAT(FIMPLEDETAILS_TAG ORDER BY FSEQ SEPARATOR '|') FROM T_RICC_SCHEMECONENTRY WHERE FSEQ > 5"));
        assertEquals(3L, sqlValue("SELECT COUNT(*) FROM t_ricc_configitems_ricc_schemeentry WHERE FID = 21"));

        assertTrue(run("op resetsetting").contains("SUCCESS: 重置设置成功"));
        assertEquals("1111111", sqlValue(TASK_ROWS));
        assertEquals(0L, sqlValue("SELECT COUNT(*) FROM t_isc_database_link"));

        run("set server_port 18599", "op begininit", "wait");
        // With a port that has no target the sixth task ends at 4, its detail starts with the
        // connection failure, and the seventh stays at 1.
        assertEquals("3333341", sqlValue(TASK_ROWS));
        assertTrue(String.valueOf(sqlValue("SELECT FIMPLEDETAILS_TAG FROM T_RICC_SCHEMECONENTRY WHERE FSEQ = 6")).startsWith("连接失败："));
        assertTrue(run("show").contains("init_status=4"));

        run("sql INSERT INTO t_ricc_basedata_log (FID, FBILLNO) VALUES (901, 'L1')");
        assertTrue(run("op cleardata").contains("CONFIRM: 恢复出厂设置后会清除以下数据，请确认是否操作?"));
        run("confirm no");
        // Declining the restore keeps the config row.
        assertEquals(1L, sqlValue("SELECT COUNT(*) FROM T_RICC_SCHEMECONFIG"));
        assertTrue(run("op cleardata", "confirm yes").contains("SUCCESS: 恢复出厂设置完成"));
        // The sum is zero only if all four tables, including the seeded log row, are empty.
        assertEquals(0L, sqlValue("SELECT (SELECT COUNT(*) FROM T_RICC_SCHEMECONFIG) + (SELECT COUNT(*) FROM T_RICC_SCHEMECONENTRY) "
                + "+ (SELECT COUNT(*) FROM t_ricc_basedata_log) + (SELECT COUNT(*) FROM t_ricc_configitems_ricc_schemeentry)"));
    }
}
