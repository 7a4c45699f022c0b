/*
 * Drives a data packet form through shell commands and checks the rules for save, submit, audit,
 * unaudit and delete. Each step is checked against the command output and the rows in
 * t_ricc_datapacket and t_ricc_log. The steps share one session, so each step works on the packet
 * the earlier ones left behind.
 */
package kd.sys.ricc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 传输包保存、提交、审核、反审核、删除的规则
 */
public class PacketManageOpTest extends ShellTestCase {

    @Test
    public void packetLifecycle() {
        // A plain save with datasource 1 must be refused with the message that only manually added
        // packets may be changed. The same data must then save with "op save sync".
        String out = run("open ricc_datapacket", "set number PK001", "set name 包一", "set datasource 1", "op save");
        assertTrue(out, out.contains("仅手工新增的传输包允许修改"));
        out = run("op save sync");
        assertTrue(out, out.contains("OP save: success"));

        // This entry status change must leave every sub-packet void, so submit is refused. The
        // next step's change restores one active sub-packet.
        out = run("set datasource 0", "set entrystatus 1 0", "op save", "op submit");
        assertTrue(out, out.contains("提交失败，传输包内所有子传输包已作废，请添加子传输包"));

        out = run("set entrystatus 0 1", "op save", "op submit", "op audit");
        assertTrue(out, out.contains("OP audit: success"));
        // Auditor 1 matches the preset current user of the request context.
        assertEquals(1L, ((Number) sqlValue("SELECT FAUDITORID FROM t_ricc_datapacket")).longValue());
        assertNotNull(sqlValue("SELECT FAUDITDATE FROM t_ricc_datapacket"));

        out = run("op unaudit");
        assertTrue(out, out.contains("OP unaudit: success"));
        // Unaudit must clear the audit stamp: the auditor goes back to 0 and the date to null.
        assertEquals(0L, ((Number) sqlValue("SELECT FAUDITORID FROM t_ricc_datapacket")).longValue());
        assertNull(sqlValue("SELECT FAUDITDATE FROM t_ricc_datapacket"));

        // LOG1 points at the packet and LOG2 at the unrelated id 12345. Delete must remove only
        // the packet's own log, so LOG2 is the one row left.
        run("sql INSERT INTO t_ricc_log (FID, FBILLNO, FPACKETID) SELECT 900, 'LOG1', FID FROM t_ricc_datapacket",
                "sql INSERT INTO t_ricc_log (FID, FBILLNO, FPACKETID) VALUES (901, 'LOG2', 12345)");
        out = run("op delete");
        assertTrue(out, out.contains("OP delete: success"));
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_datapacket")).longValue());
        assertEquals("LOG2", sqlValue("SELECT FBILLNO FROM t_ricc_log"));
    }
}
