/*
 * Posts requests to the ricc webapi through the shell: an unknown methodName, a body with no
 * apiName, and a transferandsyn for a packet number already stored and audited locally. The last
 * case builds and audits DATAPACKET-000001 from the config item list, then renames center 31. The
 * webapi is expected to sync the stored packet, which restores the original name.
 */
package kd.sys.ricc.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 目标环境接收传输包的接口：不支持的传输方式、缺少apiName、已有审核状态的传输包直接同步
 */
public class DataPkgTransferAndSynServiceTest extends ShellTestCase {

    private static final String WEB_API = "api /kapi/app/ricc/webapi ";

    @Test
    public void refusesUnknownMethodsAndSyncsAnAuditedPacketItHolds() {
        presetPacketItem();
        String out = run(WEB_API + "{\"apiName\":\"transfer\",\"methodName\":\"move\",\"packetNumber\":\"P\",\"data\":\"00\"}");
        // An unsupported method returns data code "3" together with a message naming that method.
        assertTrue(out, out.contains("\"data\":\"3\"") && out.contains("不支持的传输方式“move”，请确认"));
        out = run(WEB_API + "{\"methodName\":\"transfer\"}");
        // A body without apiName is rejected with errorCode 400.
        assertTrue(out, out.contains("\"errorCode\":\"400\""));

        // Remote sync is allowed first; the rename happens after auditing, so the packet still
        // carries the old name.
        run("sql UPDATE T_RICC_ENVENTRY SET FCANREMOTESYNC = '1'", "open ricc_configitems list", "select 0", "item data_config",
                "select 0 1", "item addpacket", "op ok", "close", "close", "open ricc_datapacket list", "select 0", "op submit", "op audit",
                "sql UPDATE t_ricc_destaccount SET FNAME = '改名' WHERE FID = 31");
        // 数据不是压缩包：已有审核状态的同编码传输包时不再上传，直接同步
        out = run(WEB_API + "{\"apiName\":\"transfer\",\"methodName\":\"transferandsyn\",\"packetNumber\":\"DATAPACKET-000001\",\"data\":\"00\"}");
        assertTrue(out, out.contains("\"data\":\"4\"") && out.contains("传输成功，同步成功。"));
        // The name is back to 测试环境, which shows the stored packet's data was imported.
        assertEquals("测试环境", sqlValue("SELECT FNAME FROM t_ricc_destaccount WHERE FID = 31"));
    }
}
