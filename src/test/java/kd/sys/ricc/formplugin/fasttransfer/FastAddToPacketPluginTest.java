/*
 * Ticks rows in the packet item's data list and adds them to a packet through the fast-add dialog.
 * By default a new packet is created, and each exported row becomes a sub-packet zip. With the
 * new-packet option off, a packet must be picked, and the row is appended to it. After a record is
 * deleted, adding its row exports nothing, and the failure is logged with its message.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 选中配置项的数据快速添加到新的或已有的传输包
 */
public class FastAddToPacketPluginTest extends ShellTestCase {

    @Test
    public void selectedRowsGoIntoANewOrTheChosenPacket() {
        presetPacketItem();
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1");
        String out = run("item addpacket", "op ok");
        assertTrue(out, out.contains("OPEN ricc_fastaddpacket") && out.contains("CLOSE ricc_fastaddpacket RETURN \"success\""));
        assertEquals("A0", sqlValue("SELECT CONCAT(FSTATUS, FDATASOURCE) FROM t_ricc_datapacket"));
        // The second sub-packet's file name is the item number, an underscore, and digits, ending
        // in .zip.
        assertTrue(sqlValue("SELECT FFILENAME FROM t_ricc_subdatapacket WHERE FPACKETNUM = 2").toString().matches("c_dest_\\d+\\.zip"));
        assertEquals("31", sqlValue("SELECT CONCAT(FOPTYPE, FSTATE) FROM t_ricc_log"));

        // Turning off the new-packet option with no packet chosen cancels OK with a tip.
        out = run("select 0", "item addpacket", "set isnewdatapacket false", "op ok");
        assertTrue(out, out.contains("TIP: 请选择传输包") && out.contains("OP ok: cancelled"));
        run("f7 datapacket DATAPACKET-000001", "op ok");
        // The sub-packet at sequence 2 carries packet number 1, so the single row went into the
        // chosen existing packet.
        assertEquals(1, ((Number) sqlValue("SELECT FPACKETNUM FROM t_ricc_subdatapacket WHERE FSEQ = 2")).intValue());

        // After destaccount 32 is deleted, adding row 1 finds nothing to export, so OK fails and a
        // log row in state 2 stores the reason.
        run("sql DELETE FROM t_ricc_destaccount WHERE FID = 32", "select 1", "item addpacket");
        assertTrue(run("op ok").contains("添加到传输包失败！原因：暂无数据可以导出"));
        assertEquals("2", sqlValue("SELECT FSTATE FROM t_ricc_log WHERE FMESSAGE = '暂无数据可以导出'"));
    }
}
