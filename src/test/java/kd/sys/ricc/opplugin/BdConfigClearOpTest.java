/*
 * Seeds a parameter configuration, a scheme configuration, two log tables and a base-data item
 * with one scheme entry, then runs cleardata from the base-data item list, first as user01 and
 * then as administrator. LEFT sums the row counts of the four tables the operation empties, so 4
 * means untouched and 0 means all cleared.
 */
package kd.sys.ricc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 基础数据中心清除同步方案数据，仅管理员可用
 */
public class BdConfigClearOpTest extends ShellTestCase {

    /**
     * One row goes into each counted table, so the sum starts at four.
     */
    private static final String LEFT = "SELECT (SELECT COUNT(*) FROM T_RICC_SCHEMECONFIG) + (SELECT COUNT(*) FROM t_ricc_basedata_log) "
            + "+ (SELECT COUNT(*) FROM t_ricc_bdsync_log) + (SELECT COUNT(*) FROM t_ricc_basedata_item_ricc_schemeentry)";

    @Test
    public void clearsTheSyncSchemeDataForAnAdministratorOnly() {
        // The tree and item rows give the list a row to select; of their tables, only the scheme
        // entry table is counted.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE) VALUES (1367275628033736704, 'DEV')",
                "sql INSERT INTO T_RICC_SCHEMECONFIG (FID, FINITSTATUS) VALUES (1384008697021203456, '3')",
                "sql INSERT INTO t_ricc_basedata_log (FID, FBILLNO) VALUES (901, 'L1')",
                "sql INSERT INTO t_ricc_bdsync_log (FID, FBILLNO) VALUES (902, 'B1')",
                "sql INSERT INTO t_ricc_basedata_tree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FENABLE) VALUES (61, 'g1', '分组', 0, 1, '1')",
                "sql INSERT INTO t_ricc_basedata_item (FID, FNUMBER, FNAME, FGROUPID, FENABLE, FSTATUS) VALUES (51, 'b1', '基础数据项', 61, '1', 'C')",
                "sql INSERT INTO t_ricc_basedata_item_ricc_schemeentry (FENTRYID, FID, FSEQ, FISCTYPE, FSCHEMEID) VALUES (5101, 51, 1, 'isc_service_flow', 701)");
        // user01 fails the administrator check, so every count stays as seeded.
        String out = run("user user01", "open ricc_basedata_item list", "select 0", "op cleardata");
        assertTrue(out, out.contains("OP cleardata: failed: 当前用户不是管理员，不能使用管理员功能。"));
        assertEquals(4L, sqlValue(LEFT));
        // The list and selection stay open after switching users, so cleardata runs again on the
        // same row.
        run("user administrator", "op cleardata");
        assertEquals(0L, sqlValue(LEFT));
    }
}
