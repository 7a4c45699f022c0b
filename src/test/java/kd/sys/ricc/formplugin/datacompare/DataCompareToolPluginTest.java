/*
 * Starts a target environment on port 18402 whose group 13 differs from the local one in name and
 * order. The target is registered as the default SIT destination, and one ricc_configtree record
 * is compared by unique key. The diff form lists each changed field with its local and target
 * values, and it counts updates and deletes. A key that exists only locally, c_new, is reported as
 * missing in the target.
 */
package kd.sys.ricc.formplugin.datacompare;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 单条数据对比，差异对比页面
 */
public class DataCompareToolPluginTest extends ShellTestCase {

    @Test
    public void queryShowsTheChangedFields() throws Exception {
        // The same insert prefix seeds both sides, so only the values that follow it differ.
        String tree = "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES ";
        startTarget(18402, tree + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组改名', 11, 2, '1.09', '1', 'C')");
        run(tree + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C'), "
                        + "(14, 'c_new', '新分组', 11, 2, '1.02', '1', 'C')",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE, FEVNTYPE, FISDEFAULT) "
                        + "VALUES (33, 'd1', '目标环境', 'http://127.0.0.1:18402', 's', 'C', '1', 'SIT', '1')");
        String out = run("open ricc_datacompare", "click uniquekeyvalue");
        assertTrue(out, out.contains("TIP: 请先选择实体类型"));

        // The key picker must follow the entity choice. The diff then shows two changed fields,
        // name and orderfield, which matches updatecount=2.
        out = run("f7 entitynumber ricc_configtree", "click uniquekeyvalue", "select 1", "click btnok", "op query", "show");
        assertTrue(out, out.contains("CAPTION 数据差异对比——配置项分组"));
        assertTrue(out, out.contains("name | 下级分组 | 下级分组改名 |") && out.contains("orderfield | 1.01 | 1.09 |") && out.contains("updatecount=2 deletecount=0"));

        // c_new exists only in the local tree, so the query fails at the target lookup.
        out = run("close", "set uniquekeyvalue c_new", "op query");
        assertTrue(out, out.contains("ERROR: 目标数据中心中的实体类型ricc_configtree不存在number为c_new的数据，请检查后重新填写。"));
    }
}
