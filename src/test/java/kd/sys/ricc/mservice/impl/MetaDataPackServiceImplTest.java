/*
 * Calls exportPack with a null first argument and a map from app id to metadata type to ids, then
 * reads the packet tables. Only the valid call creates a packet.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 微服务把开发平台的元数据打包到新的元数据传输包
 */
public class MetaDataPackServiceImplTest extends ShellTestCase {

    private static final String CALL = "call sys ricc MetaDataPackService exportPack [null, ";

    @Test
    public void packsTheFormIntoANewPacket() {
        presetMetadataApp();
        String out = run(CALL + "{\"9201\": {\"page\": [\"9401\"]}}]");
        // The packet name ends in eight digits, so it is matched by pattern rather than exact
        // text.
        assertTrue(out, out.matches("(?s).*\"packetName\":\"元数据打包\\d{8}\".*\"success\":true.*"));
        assertEquals(1372332741948866560L, ((Number) sqlValue("SELECT FBIZOBJECTID FROM t_ricc_subdatapacket")).longValue());

        // An empty map and an unknown type key such as pages are both refused, leaving one packet
        // in total.
        assertTrue(run(CALL + "{}]").contains("\"msg\":\"参数错误，请检查\""));
        assertTrue(run(CALL + "{\"9201\": {\"pages\": [\"9401\"]}}]").contains("无法找到对应的元数据类型：pages"));
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_datapacket")).longValue());
    }
}
