/*
 * Runs cleardata on the parameter form, first as user01 and then as administrator. It checks five
 * tables through one summed count, the business roles that remain and the open-API app row. A last
 * run, once the configuration is gone, shows that a newly inserted packet is left alone.
 */
package kd.sys.ricc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 参数设置清除全部数据，仅管理员可用；没有参数设置时不清除其他数据
 */
public class ConfigDataClearOpTest extends ShellTestCase {

    /**
     * Sum of the rows in five tables, so a single total shows whether anything was cleared.
     */
    private static final String LEFT = "SELECT (SELECT COUNT(*) FROM T_RICC_INITCONFIG) + (SELECT COUNT(*) FROM t_ricc_destaccount) "
            + "+ (SELECT COUNT(*) FROM t_ricc_datapacket) + (SELECT COUNT(*) FROM t_ricc_log) + (SELECT COUNT(*) FROM T_RICC_SCHEMECONFIG)";

    @Test
    public void clearsAllRiccDataForAnAdministratorOnly() {
        presetPacketItem();
        run("sql INSERT INTO t_ricc_datapacket (FID, FNUMBER) VALUES (41, 'P1')", "sql INSERT INTO t_ricc_log (FID, FBILLNO) VALUES (51, 'L1')",
                "sql INSERT INTO T_RICC_SCHEMECONFIG (FID, FINITSTATUS) VALUES (1384008697021203456, '3')",
                "sql INSERT INTO T_OPENAPI_3RDAPPS (FID, FNUMBER, FENABLE) VALUES (1221565576556577792, 'ricc', '1')");
        String out = run("user user01", "open ricc_initconfig", "op cleardata");
        assertTrue(out, out.contains("OP cleardata: failed: 当前用户不是管理员，不能使用管理员功能。"));
        // Nothing is removed for user01, so the total stays at six.
        assertEquals(6L, sqlValue(LEFT));
        assertTrue(run("user administrator", "op cleardata").contains("OP cleardata: success"));
        assertEquals(0L, sqlValue(LEFT));
        // Only these two business roles remain after clearing.
        assertEquals("1554214779973816320,1554215532792652800", sqlValue("SELECT LISTAGG(FID, ',') WITHIN GROUP (ORDER BY FID) FROM t_perm_bizrole"));
        // The ricc open-API app row is kept but disabled.
        assertEquals("0", sqlValue("SELECT FENABLE FROM T_OPENAPI_3RDAPPS"));
        // With no parameter configuration left, the new packet survives and the total is one.
        run("sql INSERT INTO t_ricc_datapacket (FID, FNUMBER) VALUES (42, 'P2')", "op cleardata");
        assertEquals(1L, sqlValue(LEFT));
    }
}
