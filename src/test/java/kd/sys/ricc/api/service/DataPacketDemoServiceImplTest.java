/*
 * Runs a packet through the demo microservice path. packTwoRecords makes c_dest a microservice
 * item, packs both target data centers from the config item list, and submits and audits the
 * packet. It then deletes every dest account, so a later sync has to recreate them. The tests
 * check the sub-packet rows written by packing, then sync and check that the accounts come back.
 */
package kd.sys.ricc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 微服务方式的配置项由示例微服务导出两条目标数据中心（附带依赖的根组织与多文件子传输包），同步时由示例微服务导入
 */
public class DataPacketDemoServiceImplTest extends ShellTestCase {

    /** 配置项c_dest改为调用示例微服务（文件传输方式：1临时文件，2字节数组），根组织的配置项c_adminorg；打包两条，审核后删除 */
    private void packTwoRecords(String fileTransferType) {
        presetPacketItem();
        // FPLUGIN names the demo service, a batch count of 10 and the given file transfer type;
        // item 24 (c_adminorg) is added so the packet also carries its records.
        run("sql UPDATE t_ricc_configitems SET FIMPORTTYPE = 'microService', FPLUGIN = '{\"cloud\":\"SYS\",\"appid\":\"ricc\","
                        + "\"servicename\":\"DataPacketDemoService\",\"batchcount\":10,\"filetransfertype\":\"" + fileTransferType + "\",\"params\":[]}'",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, "
                        + "FSUPPORTADDTOPACKET, FRELYLEVEL, FENABLE, FSTATUS) VALUES (24, 'c_adminorg', '行政组织', 11, 3101, 3101, 'bos_list', '1.02', 'json', '1', 1, '1', 'C')",
                "open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close",
                "open ricc_datapacket list", "select 0", "op submit", "op audit", "sql DELETE FROM t_ricc_destaccount");
    }

    @Test
    public void theDemoExportsTheRowsAndImportsThemBack() {
        packTwoRecords("1");
        // Packing writes three sub-packets: seq 1 for item 24, seq 2 holding the temp-file data,
        // and seq 3 whose data starts with the two-record total.
        assertEquals(3L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_subdatapacket")).longValue());
        assertEquals(24L, ((Number) sqlValue("SELECT FBIZOBJECTID FROM t_ricc_subdatapacket WHERE FSEQ = 1")).longValue());
        assertTrue(sqlValue("SELECT FPACKETDATA_TAG FROM t_ricc_subdatapacket WHERE FSEQ = 2").toString().contains("riccunittest_tempfile_add"));
        assertTrue(sqlValue("SELECT FPACKETDATA_TAG FROM t_ricc_subdatapacket WHERE FSEQ = 3").toString().startsWith("总数据：2条"));

        // Even with the seq 2 sub-packet removed, confirming the sync with btnsyn and waiting
        // restores both accounts.
        run("sql DELETE FROM t_ricc_subdatapacket WHERE FSEQ = 2", "op sync", "click btnsyn", "wait");
        assertEquals("测试环境,生产环境", sqlValue("SELECT GROUP_CONCAT(FNAME ORDER BY FID) FROM t_ricc_destaccount"));
        // Every remaining sub-packet must end in sync state '1'.
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_subdatapacket WHERE FENTRYSYNCSTATE <> '1'")).longValue());
    }

    @Test
    public void aByteArrayPacketImportsToo() {
        packTwoRecords("2");
        // Byte-array transfer is checked only by both deleted accounts coming back.
        run("op sync", "click btnsyn", "wait");
        assertEquals(2L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount")).longValue());
    }
}
