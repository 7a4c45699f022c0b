/*
 * Syncs an audited packet into the current environment and checks the sync log for each
 * sub-packet. A second sync must skip the sub-packet and leave locally changed data alone. The
 * second test checks that sortDependencies places every item after the items it relies on.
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
 * 审核后的传输包同步到当前环境，写同步日志；已同步的子传输包跳过；依赖的配置项先同步
 */
public class SyncDataPacketTaskTest extends ShellTestCase {

    @Test
    public void syncImportsTheRowsOnceAndLogsEachSubPacket() {
        presetPacketItem();
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close",
                "open ricc_datapacket list", "select 0");
        // A packet created in place cannot be synced until it is audited.
        assertTrue(run("op sync").contains("手工新增的传输包仅审核状态可同步"));
        // Account 31 is renamed after packing, so restoring its name proves the sync wrote the
        // row.
        run("op submit", "op audit", "sql UPDATE t_ricc_destaccount SET FNAME = '改名' WHERE FID = 31");
        String out = run("op sync", "click btnsyn", "wait");
        assertTrue(out, out.contains("共勾选 1 个传输包，包含 1 个子传输包。") && out.contains("LABEL successsuball: 1"));
        assertEquals("测试环境", sqlValue("SELECT FNAME FROM t_ricc_destaccount WHERE FID = 31"));
        // Sync state 1 and locked status 1 concatenate to "11".
        assertEquals("11", sqlValue("SELECT CONCAT(FSYNCSTATE, FLOCKEDSTATUS) FROM t_ricc_datapacket"));
        assertEquals("1", sqlValue("SELECT FENTRYSYNCSTATE FROM t_ricc_subdatapacket"));
        assertEquals("1", sqlValue("SELECT FENTRYSYNSTATUS FROM t_ricc_log_synlogentry e JOIN t_ricc_log l ON e.FID = l.FID WHERE l.FOPTYPE = '0' AND l.FSTATE = '1'"));
        assertTrue(run("click btnresult", "show").contains("FORM ricc_log"));

        // The second rename survives because the sub-packet is already marked synced and is
        // skipped.
        run("close", "close", "close", "sql UPDATE t_ricc_destaccount SET FNAME = '再改' WHERE FID = 31", "op sync", "click btnsyn", "wait");
        assertEquals("再改", sqlValue("SELECT FNAME FROM t_ricc_destaccount WHERE FID = 31"));
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_log_synlogentry WHERE FSYNLOG_TAG = '子传输包已经同步成功过，跳过执行。'")).longValue());
    }

    @Test
    public void anItemComesAfterTheItemsItReliesOn() {
        // The LinkedHashMap keeps X, Y, Z order. X relies on Y and Z relies on X, so the only
        // valid order is Y, X, Z.
        Map<Object, List<Object>> relies = new LinkedHashMap<>();
        relies.put("X", Arrays.<Object>asList("Y"));
        relies.put("Y", Collections.emptyList());
        relies.put("Z", Arrays.<Object>asList("X"));
        assertEquals(Arrays.asList("Y", "X", "Z"), new SyncDataPacketTask().sortDependencies(relies));
    }
}
