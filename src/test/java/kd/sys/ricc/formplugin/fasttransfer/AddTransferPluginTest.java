/*
 * Starts two SIT targets, opens the packet item's data list, ticks two rows, and adds a transfer.
 * A new packet's default name is the item name, a dash, and eight digits. Each dialog row carries
 * its own target and transfer type. Target 34 gets transfer with sync and target 33 gets a plain
 * transfer, and each outcome goes to its own log row.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 从配置项数据列表添加传输：新建传输包、打包、提交审核后传输到每个目标环境，每行用自己的传输方式
 */
public class AddTransferPluginTest extends ShellTestCase {

    @Test
    public void newPacketGoesToEachTargetWithItsRowsTransferType() throws Exception {
        presetPacketItem();
        startSitTarget(18230, 33, "1");
        startSitTarget(18231, 34, "0");
        run("sql UPDATE T_RICC_ENVENTRY SET FCANREMOTESYNC = '1' WHERE FENVTYPEINFO = 'SIT'", "open ricc_configitems list", "select 0",
                "item data_config", "select 0 1", "item addtransfer");
        assertTrue(run("show").matches("(?s).*packetname=目标环境-\\d{8}\\s.*"));
        // Clearing the name makes OK refuse before any packet is created.
        assertTrue(run("set packetname null", "op ok").contains("新建传输包名称不能为空"));

        run("set packetname 新包", "set targetdatacenter 34 0", "set targetdatacenter 33 1", "set transfertype transferandsyn 0",
                "set transfertype transfer 1", "op ok", "confirm yes", "wait");
        assertEquals("新包C", sqlValue("SELECT CONCAT(FNAME, FSTATUS) FROM t_ricc_datapacket"));
        // Target 33's log joins op type, state, message, and a success count of 2, one for each
        // ticked row.
        assertEquals("41传输成功。2", sqlValue("SELECT CONCAT(FOPTYPE, FSTATE, FMESSAGE, FSUCCESSCOUNT) FROM t_ricc_log WHERE FDESTDATACENTERID = 33"));
        // Target 34 was given transferandsyn, so its log starts with the message that the transfer
        // succeeded but the sync failed.
        assertTrue(sqlValue("SELECT CONCAT(FOPTYPE, FSTATE, FMESSAGE) FROM t_ricc_log WHERE FDESTDATACENTERID = 34").toString()
                .startsWith("42传输包已传输成功，但数据同步失败。"));
    }
}
