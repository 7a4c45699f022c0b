/*
 * Runs config check tasks end to end. A task must be saved before it can execute, and its check
 * items are validated for order. It then runs in the background while the test waits and
 * refreshes, writing one log row per config item and check item. LOG reads such a row as the
 * result, a colon, and the log text. A running task can be terminated between items, and cleardata
 * removes the test packets and logs it made.
 */
package kd.sys.ricc.formplugin.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 配置项健康检查任务在后台逐项检查配置项，记录检查日志，可终止并清空测试传输包
 */
public class ConfigCheckBillFormPluginTest extends ShellTestCase {

    /**
     * COALESCE turns a null log into '', so a plain pass reads 'success:'. Both ids fill the %d
     * slots, for example String.format(LOG, 21, 1410000000000000001L).
     */
    private static final String LOG = "SELECT FCHECKRESULT || ':' || COALESCE(FLOG, '') FROM T_RICC_CONFIGCHECKLOGS WHERE FLOG_CONFIGITEM = %d AND FLOG_CHECKITEM = %d";

    @Test
    public void checksRunInTheBackgroundAndLogEachItem() {
        presetParamsAndGroups();
        // Items 22 and 23 share the number c_tree, which makes the duplicate-number check fail on
        // item 22.
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FIMPORTTYPE, FENABLE, FSTATUS) VALUES "
                + "(21, 'c_dest', '目标环境', 11, 3002, 3002, 'bos_list', 'json', '1', 'C'), (22, 'c_tree', '分组', 11, 3006, 3006, 'bos_list', 'excel', '1', 'C'), "
                + "(23, 'c_tree', '分组2', 11, 3006, 3006, 'bos_list', 'excel', '1', 'C')");
        assertTrue(run("open ricc_config_checktask", "op excute").contains("TIP: 请先保存任务单据"));
        // A task holding only check item 1410000000000000010 saves, but execute rejects it because
        // no packing step comes before the sync step.
        run("set billno CK01", "set checkconfigs 21,22,23", "set task_checkitems 1410000000000000010 0", "op save");
        assertTrue(run("op excute").contains("检查项中，同步环节之前必须存在打包环节，请调整检查项后再试。"));

        // Row 0 is replaced and row 1 is added. excludeconfigs on row 1 skips item 23 for that
        // check only, which logs as ignore.
        run("set task_checkitems 1410000000000000001 0", "set task_checkitems 1410000000000000007 1", "set excludeconfigs 23 1", "op save");
        assertTrue(run("op excute").contains("SUCCESS: 检查任务开始执行,请点击刷新按钮查看进度。"));
        assertTrue(run("wait", "op refresh", "show").contains("taskstatus=complete taskid="));
        // Progress counts config items rather than item and check pairs, so three items give 已检查3项
        // even though item 23 was skipped on one check.
        assertEquals("总共：3项，已检查3项", sqlValue("SELECT FPROGRESSDESC FROM T_RICC_CONFIG_CHECKTASK"));
        assertEquals("success:", sqlValue(String.format(LOG, 21, 1410000000000000001L)));
        // Item 21 is imported by json, so the Excel-only check ignores it, while the excel item 22
        // passes that check.
        assertEquals("ignore:该配置项的传输方式不是Excel导入导出，无须检查。", sqlValue(String.format(LOG, 21, 1410000000000000007L)));
        assertTrue(sqlValue(String.format(LOG, 22, 1410000000000000001L)).toString().startsWith("failed:存在编码【c_tree】重复的配置项"));
        assertEquals("success:", sqlValue(String.format(LOG, 22, 1410000000000000007L)));
        assertEquals("ignore:该检查项跳过该配置项，无须检查。", sqlValue(String.format(LOG, 23, 1410000000000000007L)));
    }

    @Test
    public void packetCheckAddsARowToAPacketTerminateStopsAndClearDataDeletesIt() {
        presetPacketItem();
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FIMPORTTYPE, FKEYFIELDS, "
                + "FSUPPORTADDTOPACKET, FENABLE, FSTATUS) VALUES (22, 'c_tree', '分组', 11, 3006, 3006, 'bos_list', 'json', 'number', '1', '1', 'C')",
                "open ricc_config_checktask", "set billno CK02", "set checkconfigs 21,22", "set task_checkitems 1410000000000000008 0",
                "set task_checkitems 1410000000000000010 1", "op save", "op excute");
        // 同步检查等待5秒期间终止：第二个配置项不再检查
        run("wait 50", "op terminate", "wait", "op refresh");
        // Terminating while the first item's check waits leaves the task suspended with one of two
        // items checked. Item 21's packet, named CK02 plus c_dest, stays at status C.
        assertEquals("suspend", sqlValue("SELECT FTASKSTATUS FROM T_RICC_CONFIG_CHECKTASK"));
        assertEquals("总共：2项，已检查1项", sqlValue("SELECT FPROGRESSDESC FROM T_RICC_CONFIG_CHECKTASK"));
        assertEquals("success:", sqlValue(String.format(LOG, 21, 1410000000000000008L)));
        assertEquals("C", sqlValue("SELECT FSTATUS FROM t_ricc_datapacket WHERE FNAME = 'CK02c_dest'"));

        // After cleardata both tables are empty, so the task's test packets and their logs are
        // gone.
        run("op cleardata");
        assertEquals(0L, sqlValue("SELECT COUNT(*) FROM t_ricc_datapacket"));
        assertEquals(0L, sqlValue("SELECT COUNT(*) FROM t_ricc_log"));
    }

    /** 同步检查：同步列表中的测试传输包，失败时记录同步日志中的原因（人员页面没有导入操作） */
    @Test
    public void syncCheckSyncsEachItemsPacket() {
        presetPacketItem();
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FIMPORTTYPE, FKEYFIELDS, "
                + "FSUPPORTADDTOPACKET, FENABLE, FSTATUS) VALUES (22, 'c_user', '人员', 11, 3004, 3004, 'bos_list', 'excel', 'number', '1', '1', 'C')",
                "open ricc_config_checktask", "set billno CK03", "set checkconfigs 21,22", "set task_checkitems 1410000000000000008 0",
                "set task_checkitems 1410000000000000010 1", "op save", "op excute", "wait");
        // Item 21's test packet is synced and its check passes. Item 22's page has no import
        // operation, so its sync fails, and the reason comes from the sync log.
        assertEquals("1", sqlValue("SELECT FSYNCSTATE FROM t_ricc_datapacket WHERE FNAME = 'CK03c_dest'"));
        assertEquals("success:", sqlValue(String.format(LOG, 21, 1410000000000000010L)));
        assertEquals("failed:同步失败，导入失败，配置项“人员”没有导入操作，请联系开发人员调整。也可将配置项传输方式修改为JSON导入导出后再重新添加传输包传输同步",
                sqlValue(String.format(LOG, 22, 1410000000000000010L)));
    }
}
