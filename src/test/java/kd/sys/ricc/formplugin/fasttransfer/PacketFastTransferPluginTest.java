/*
 * Transfers packets from the packet list to two started SIT targets and checks each target's
 * outcome through its t_ricc_log row and the packet's transfer count. A packet without sub-packets
 * is refused first; after submit and audit, the second target's row gets transfer type 0, and a
 * later transfer with the defaults is checked again.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 快速传输到两个目标环境，每行各自的传输方式；不允许被远程同步的目标只传输成功
 */
public class PacketFastTransferPluginTest extends ShellTestCase {

    @Test
    public void eachTargetGetsItsOwnTransferType() throws Exception {
        presetPacketItem();
        startSitTarget(18220, 33, "1");
        startSitTarget(18221, 34, "0");
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close",
                "sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FENABLE, FDATASOURCE) VALUES (90, 'EMPTY', '空包', 'C', '1', '0')",
                "sql UPDATE T_RICC_ENVENTRY SET FCANREMOTESYNC = '1' WHERE FENVTYPEINFO = 'SIT'", "open ricc_datapacket list", "select 0 1");
        // Packet 90 has no sub-packets, so with both rows selected the transfer is refused with
        // its message.
        assertTrue(run("op createtransfer").contains("传输包<EMPTY | 空包>不存在子传输包,无法进行传输,"));

        run("select 0", "op submit", "op audit", "op createtransfer", "set targetdatacenter 34 1", "set transfertype transfer 0");
        String out = run("op ok", "confirm yes", "wait");
        assertTrue(out, out.contains("LABEL completesdp: 1"));
        assertEquals("1传输成功。", sqlValue("SELECT CONCAT(FOPTYPE, FMESSAGE) FROM t_ricc_log WHERE FDESTDATACENTERID = 33"));
        assertTrue(sqlValue("SELECT CONCAT(FOPTYPE, FMESSAGE) FROM t_ricc_log WHERE FDESTDATACENTERID = 34").toString()
                .startsWith("5传输包已传输成功，但数据同步失败。"));
        // One transfer to two targets counts twice in FDLTRCOUNT of the other packet.
        assertEquals(2, ((Number) sqlValue("SELECT FDLTRCOUNT FROM t_ricc_datapacket WHERE FID <> 90")).intValue());

        run("close", "op createtransfer", "op ok", "confirm yes", "wait");
        assertEquals("1传输成功，同步成功。", sqlValue("SELECT CONCAT(FSTATE, FMESSAGE) FROM t_ricc_log WHERE FDESTDATACENTERID = 33 AND FOPTYPE = '5'"));
    }
}
