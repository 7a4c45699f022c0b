/*
 * Runs data-compare plans against a target environment started on a local port, and reads the
 * report. The first test covers rejected saves and compares, then the difference rows and an
 * in-progress report that can be neither compared again nor deleted. The second test points the
 * plan at a port with no target, so the report ends abnormally. presetItems must run before the
 * plan form is opened, since the plan picks items and the default target account it creates.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 数据对比方案批量对比，对比报告；进行中的报告不能再对比、不能删除；目标环境连接失败时报告异常终止
 */
public class DataComparePlanPluginTest extends ShellTestCase {

    /**
     * Insert prefix for group rows; callers append the VALUES tuples.
     */
    private static final String TREE = "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES ";

    /** 分组 11、13（本环境），配置项 c_tree（配置项分组，json）、c_ms（微服务传输），默认目标数据中心 33 */
    private void presetItems(int port) {
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS, FBATCHPACKMANUALCOUNT) VALUES (1367275628033736704, 'DEV', 'id', 1000)",
                TREE + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C')",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, FENABLE, FSTATUS) "
                        + "VALUES (22, 'c_tree', '配置项分组', 11, 3006, 3006, 'bos_list', '1.02', 'json', '1', 'C'), "
                        + "(24, 'c_ms', '目标环境', 11, 3002, 3002, 'bos_list', '1.03', 'microService', '1', 'C')",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE, FEVNTYPE, FISDEFAULT) "
                        + "VALUES (33, 'd1', '目标环境', 'http://127.0.0.1:" + port + "', 's', 'C', '1', 'SIT', '1')");
    }

    @Test
    public void compareWritesAReportRowPerRecord() throws Exception {
        // 目标环境：13 改了名称且没有上级分组，没有 14
        startTarget(18400, TREE + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组改名', 0, 2, '1.01', '1', 'C')");
        presetItems(18400);
        // Group 14 exists only locally, so it yields an unmatched-row result.
        run(TREE + "(14, 'c_new', '新分组', 11, 2, '1.02', '1', 'C')");
        // Saving without a configuration item is cancelled.
        String out = run("open ricc_datacompare_plan", "set number P001", "op save");
        assertTrue(out, out.contains("TIP: 请先选择配置项") && out.contains("OP save: cancelled"));
        out = run("f7 page c_ms");
        assertTrue(out, out.contains("TIP: 配置项“目标数据中心”的传输方式不为Excel传输或Json传输，暂不支持数据对比"));
        // Compare needs a saved plan, so it fails before the save.
        out = run("f7 page c_tree", "set number P001", "set keyfields number", "op compare");
        assertTrue(out, out.contains("TIP: 执行对比失败，请先保存数据对比方案"));

        out = run("op save", "op compare", "wait", "op refresh", "show");
        assertTrue(out, out.contains("SUCCESS: 开始执行数据对比,请手工点击刷新按钮查看对比进度"));
        // The local groups 11, 13 and 14 make the three records behind progress 3/3.
        assertTrue(out, out.contains("comparestatus=B compareresult=1 compareprogress=3/3"));
        assertTrue(out, out.contains("fieldkey=name.zh_CN currentvalue=下级分组 targetvalue=下级分组改名 differenttype=1"));
        // 本环境有上级分组、目标环境为空：差异不丢失
        assertTrue(out, out.contains("fieldkey=parent.number currentvalue=ricc differenttype=1"));
        assertTrue(out, out.contains("curdatanumber=c_new curdataname=新分组 entryresult=1 suggestmethod=根据当前数据中心的数据，在目标数据中心没有匹配到对应的数据"));

        // Forcing status A makes the report look in progress, which blocks both a new compare and
        // a delete.
        out = run("sql UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPARESTATUS = 'A'", "close", "op compare");
        assertTrue(out, out.contains("TIP: 当前数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比"));
        out = run("open ricc_datacompare_rpt list", "select 0", "op delete");
        assertTrue(out, out.contains("删除失败，对比状态为进行中的对比报告不允许删除"));
    }

    @Test
    public void unreachableTargetStopsTheReport() {
        // No target is started on port 18401, so the connection fails and the report stops with
        // status C.
        presetItems(18401);
        String out = run("open ricc_datacompare_plan", "f7 page c_tree", "set number P001", "op save", "op compare", "wait", "op refresh", "show");
        assertTrue(out, out.contains("comparestatus=C"));
        assertTrue(out, out.contains("errormessage=连接目标环境失败，地址：http://127.0.0.1:18401"));
    }
}
