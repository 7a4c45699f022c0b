/*
 * Runs an integration sync for one configuration item, either through a copy trigger that copies
 * rows from a target environment or through a service flow. The action stays disabled until
 * setUpIscLink links the target. The test then checks that exactly one row must be picked, the
 * direction label, copy and flow execution, and refusals for a disabled trigger, an unpublished
 * flow, a deleted trigger and missing view permission.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 配置项的集成同步，执行启动方案（从目标环境复制数据到当前环境）或服务流程
 */
public class BaseConfigIscSyncPluginTest extends ShellTestCase {

    @Test
    public void syncsAConfigItemByItsTriggerOrFlow() throws Exception {
        presetPacketItem();
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FRELYLEVEL, FENABLE, FSTATUS) "
                + "VALUES (22, 'c_tree', '配置项分组', 11, 3006, 3006, 'bos_list', '1.02', 1, '1', 'C')");
        // Account 41 exists only in the target on port 18520, so finding it locally proves the
        // copy.
        startTarget(18520, "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FSTATUS, FENABLE) VALUES (41, 'd9', '远程环境', 'http://x', 'C', '1')");
        // The isc_sync item is disabled until the integration link is set up.
        assertTrue(run("open ricc_configitems list", "show").contains("DISABLED isc_sync"));
        run("close", "open ricc_schemeconfig");
        setUpIscLink(18520);
        run("close", "open ricc_configitems list");
        // With nothing ticked, or with two rows, the action asks for exactly one record.
        assertTrue(run("item isc_sync").contains("TIP: 只能选择一条记录。"));
        assertTrue(run("select 0 1", "item isc_sync").contains("TIP: 只能选择一条记录。"));
        String out = run("select 0", "item isc_sync", "show");
        assertTrue(out, out.contains("LABEL direction: http://127.0.0.1:18080/ierp[测试环境]-->当前数据中心")
                && out.contains("entryentity[2] id=1700000000000000302"));
        // No scheme row is picked yet.
        assertTrue(run("op ok").contains("TIP: 请选择集成方案！"));

        // Entry 0 is the copy trigger; running it copies the single remote row.
        out = run("select entryentity 0", "op ok", "show");
        assertTrue(out, out.contains("SUCCESS: 执行成功，复制数据1条") && out.contains("LIST isc_data_copy_execution (1 rows)"));
        assertEquals("d9", sqlValue("SELECT FNUMBER FROM t_ricc_destaccount WHERE FID = 41"));
        // The base data log records item type, item 21 and the trigger's bill number.
        assertEquals("ricc_configitems21RICC_DESTACCOUNT", sqlValue("SELECT CONCAT(FLOGTYPE, FBIZOBJECTID, FBILLNO) FROM t_ricc_basedata_log"));

        // Entry 2 is a flow, so it first opens a parameter form.
        assertTrue(run("close", "select entryentity 2", "op ok").contains("OPEN isc_sf_manual_params"));
        assertTrue(run("set paramvalues number=d9", "click btnok").contains("SUCCESS: 已经提交流程执行!"));
        // The entered number=d9 is stored as the flow's JSON variables.
        assertEquals("[{\"name\":\"number\",\"value\":\"d9\"}]", sqlValue("SELECT FVARIABLES FROM t_isc_sf_proc_inst"));

        // The trigger is disabled and the flow's record removed before the scheme list is
        // reopened.
        run("close", "close", "sql UPDATE t_isc_data_copy_trigger SET FENABLE = '0'",
                "sql DELETE FROM t_isc_service_flow_r WHERE FNUMBER = 'RICC_FLOW_DESTACCOUNT'", "item isc_sync");
        assertTrue(run("select entryentity 0", "op ok").contains("TIP: 勾选的方案已被禁用，请先启用后再试！"));
        assertTrue(run("select entryentity 1", "op ok").contains("ERROR: 所选流程未发布！"));
        // 方案已被删除：打开时不出错，确定时提示
        run("close", "sql DELETE FROM t_isc_data_copy_trigger", "item isc_sync");
        // The list opens even though the trigger is gone, and the failure only appears on confirm.
        assertTrue(run("select entryentity 0", "op ok").contains("ERROR: 勾选的方案可能被删除，请重新刷新页面重试！"));

        // user01 is given a role entry on page 3002 but no view right on the target environment
        // item, so the action is refused.
        run("close", "user user01", "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (9001, 2, 1407814994422136832)",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FBIZAPP, FENTITYTYPE, FPERMITEM) VALUES (9002, 1407814994422136832, 1, '2001', '3002', '47150e89000000ac')");
        assertTrue(run("item isc_sync").contains("MESSAGE: 您没有【目标环境】的查看权限，无法进行集成同步请联系管理员授权后操作。"));
    }
}
