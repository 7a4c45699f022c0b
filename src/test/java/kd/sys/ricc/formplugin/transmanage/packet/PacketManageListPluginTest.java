package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * P1：参数未配置时传输包列表不能打开，配置后可打开
 */
public class PacketManageListPluginTest extends ShellTestCase {

    @Test
    public void listOpensOnlyOnceParametersExist() {
        String out = run("open ricc_datapacket list");
        assertTrue(out, out.contains("OPEN REFUSED ricc_datapacket list: 系统还没进行参数配置"));

        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE) VALUES (1367275628033736704, 'DEV')");
        out = run("open ricc_datapacket list");
        assertTrue(out, out.contains("OPEN ricc_datapacket list"));
    }
}
