/*
 * Exercises packet synchronisation end to end. Config items are added to a data packet, which is
 * submitted, audited and synced, and SQL queries then check the restored rows, sync flags and log
 * entries. A second sync of the same packet must skip its already synced sub-packet. Another case
 * checks that attachments stay with their own entry rows while many other packets share one file,
 * and a last one checks the order returned by sortDependencies.
 */
package kd.sys.ricc.business.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 审核后的传输包同步到当前环境，写同步日志；已同步的子传输包跳过；依赖的配置项先同步；附件各回各行，分批导出的也是
 */
public class SyncDataPacketTaskTest extends ShellTestCase {

    @Test
    public void syncImportsTheRowsOnceAndLogsEachSubPacket() {
        presetPacketItem();
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close",
                "open ricc_datapacket list", "select 0");
        // A packet that has only been saved is refused; syncing is allowed only after submit and
        // audit.
        assertTrue(run("op sync").contains("手工新增的传输包仅审核状态可同步"));
        // Renaming account 31 after it was packed lets the sync prove it writes the packed values
        // back, restoring the name 测试环境.
        run("op submit", "op audit", "sql UPDATE t_ricc_destaccount SET FNAME = '改名' WHERE FID = 31");
        String out = run("op sync", "click btnsyn", "wait");
        assertTrue(out, out.contains("共勾选 1 个传输包，包含 1 个子传输包。") && out.contains("LABEL successsuball: 1"));
        assertEquals("测试环境", sqlValue("SELECT FNAME FROM t_ricc_destaccount WHERE FID = 31"));
        // CONCAT of the sync state and the locked status gives "11", so the sync sets both flags
        // to 1.
        assertEquals("11", sqlValue("SELECT CONCAT(FSYNCSTATE, FLOCKEDSTATUS) FROM t_ricc_datapacket"));
        assertEquals("1", sqlValue("SELECT FENTRYSYNCSTATE FROM t_ricc_subdatapacket"));
        // Only logs with operation type 0 and state 1 are joined, and their single entry must show
        // success.
        assertEquals("1", sqlValue("SELECT FENTRYSYNSTATUS FROM t_ricc_log_synlogentry e JOIN t_ricc_log l ON e.FID = l.FID WHERE l.FOPTYPE = '0' AND l.FSTATE = '1'"));
        assertTrue(run("click btnresult", "show").contains("FORM ricc_log"));

        // The second rename survives because the sub-packet is already marked synced and is
        // skipped; exactly one log entry records that skip.
        run("close", "close", "close", "sql UPDATE t_ricc_destaccount SET FNAME = '再改' WHERE FID = 31", "op sync", "click btnsyn", "wait");
        assertEquals("再改", sqlValue("SELECT FNAME FROM t_ricc_destaccount WHERE FID = 31"));
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_log_synlogentry WHERE FSYNLOG_TAG = '子传输包已经同步成功过，跳过执行。'")).longValue());
    }

    @Test
    public void entryRowsKeepTheirOwnAttachments() {
        presetBatchPackItems();
        // The one-key pack produces DATAPACKET-000001 with two sub-packets; item 23 then registers
        // packets themselves as a config item carrying the subdatapacketfile attachment field, and
        // the bulk rows reuse the attachment id found by MIN(FBASEDATAID).
        run("open ricc_configitems list", "select 0 1", "item onekeypack", "op startpack", "op ok", "wait 3", "close", "confirm yes", "wait",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, FKEYFIELDS, "
                        + "FSUPPORTADDTOPACKET, FRELYLEVEL, FENABLE, FSTATUS, FISTRANSFERATTACH, FATTACHMENTFIELD) "
                        + "VALUES (23, 'c_pkt', '传输包', 11, 3001, 3001, 'bos_list', '1.03', 'json', 'number', '1', 1, '1', 'C', '1', ',subdatapacketfile')",
                // 另有1000个传输包带同一文件，导出分两批
                "sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FENABLE) SELECT X + 5000, CONCAT('P', X), 'p', 'A', '1' FROM SYSTEM_RANGE(1, 1000)",
                "sql INSERT INTO t_ricc_subdatapacket (FENTRYID, FID, FSEQ) SELECT X + 10000, X + 5000, 1 FROM SYSTEM_RANGE(1, 1000)",
                "sql INSERT INTO t_ricc_subdatapacket_subdatapacketfile (FPKID, FENTRYID, FBASEDATAID) SELECT X + 20000, X + 10000, "
                        + "(SELECT MIN(FBASEDATAID) FROM t_ricc_subdatapacket_subdatapacketfile) FROM SYSTEM_RANGE(1, 1000)");
        // 把一键打包出的传输包（两个子传输包各有一个文件）和另外的传输包加入新传输包，再同步回来
        run("open ricc_configitems list", "select 2", "item data_config", "select all", "item addpacket", "op ok", "wait", "close", "close",
                // 当前环境的DATAPACKET-000001换了内码，按编码匹配
                "sql UPDATE t_ricc_subdatapacket SET FID = 777 WHERE FID = (SELECT FID FROM t_ricc_datapacket WHERE FNUMBER = 'DATAPACKET-000001')",
                "sql UPDATE t_ricc_datapacket SET FID = 777 WHERE FNUMBER = 'DATAPACKET-000001'",
                "open ricc_datapacket list", "select 0", "op submit", "op audit", "op sync", "click btnsyn", "wait");
        // No attachment linked from any sub-packet row may be left without a URL after the sync.
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_subdatapacket_subdatapacketfile f JOIN t_bd_attachment a ON a.FID = f.FBASEDATAID "
                + "WHERE COALESCE(a.FURL, '') = ''")).longValue());
        // DATAPACKET-000001, matched by number although its id is now 777, must hold exactly two
        // attachments stored under the ricc_datapacket path, whose names begin with c_dest and
        // c_tree; ordering inside GROUP_CONCAT keeps the expected string fixed.
        assertEquals("c_dest;c_tree", sqlValue("SELECT GROUP_CONCAT(LEFT(a.FNAME, 6) ORDER BY a.FNAME SEPARATOR ';') FROM t_ricc_subdatapacket e "
                + "JOIN t_ricc_subdatapacket_subdatapacketfile f ON f.FENTRYID = e.FENTRYID JOIN t_bd_attachment a ON a.FID = f.FBASEDATAID "
                + "JOIN t_ricc_datapacket p ON p.FID = e.FID WHERE p.FNUMBER = 'DATAPACKET-000001' AND a.FURL LIKE '/1/ricc/ricc_datapacket/%'"));
    }

    @Test
    public void anItemComesAfterTheItemsItReliesOn() {
        // Maps each item to the items it relies on: X needs Y, Y needs nothing, Z needs X.
        Map<Object, List<Object>> relies = new LinkedHashMap<>();
        relies.put("X", Arrays.<Object>asList("Y"));
        relies.put("Y", Collections.emptyList());
        relies.put("Z", Arrays.<Object>asList("X"));
        // Y has no dependencies and comes first, X follows Y, and Z follows X, giving Y, X, Z.
        assertEquals(Arrays.asList("Y", "X", "Z"), new SyncDataPacketTask().sortDependencies(relies));
    }
}
