/*
 * Seeds ISC triggers, executions, a service flow, a flow row, a process instance, and two base
 * data sync records. The test then follows each record's billno link. A trigger record opens the
 * execution list filtered to that trigger. A service flow record opens the process instances of
 * that flow. A record deleted while the list is open produces a not-found tip.
 */
package kd.sys.ricc.formplugin.bdcenter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 集成同步记录打开启动方案的执行记录或服务流程的实例
 */
public class BdCenterLogListPluginTest extends ShellTestCase {

    @Test
    public void recordsOpenTheIscRunsOfTheirScheme() {
        run("sql INSERT INTO t_isc_data_copy_trigger (FID, FNUMBER, FNAME) VALUES (501, 'RICC_T1', '人员同步'), (502, 'RICC_T2', '组织同步')",
                "sql INSERT INTO t_isc_data_copy_execution (FID, FNUMBER, FDATA_COPY_TRIGGERID) VALUES (601, 'E1', 501), (602, 'E2', 502)",
                "sql INSERT INTO t_isc_service_flow (FID, FNUMBER, FNAME) VALUES (701, 'RICC_F1', '流程')",
                "sql INSERT INTO t_isc_service_flow_r (FID, FNUMBER, FFLOWID) VALUES (711, 'RICC_F1_1', 701)",
                "sql INSERT INTO t_isc_sf_proc_inst (FID, FNUMBER, FFLOWID) VALUES (801, 'P1', 711)",
                "sql INSERT INTO t_ricc_basedata_log (FID, FBILLNO, FISCTYPE, FSCHEMEID) VALUES "
                        + "(901, 'L1', 'isc_data_copy_trigger', 501), (902, 'L2', 'isc_service_flow', 701)",
                "open ricc_basedata_log list");
        String out = run("link billno 0", "show");
        // Only E1 belongs to trigger 501, so the filtered list holds one row.
        assertTrue(out, out.contains("OPEN isc_data_copy_execution list") && out.contains("(1 rows)") && out.contains("number=E1"));
        out = run("close", "link billno 1", "show");
        // P1 is reached through t_isc_service_flow_r row 711, which points at flow 701, because
        // P1's FFLOWID is 711 rather than the flow's own id.
        assertTrue(out, out.contains("OPEN isc_sf_proc_inst list") && out.contains("number=P1"));
        // Record 902 is deleted while the list still shows it, so the next link reports it missing
        // along with its id and type.
        run("close", "sql DELETE FROM t_ricc_basedata_log WHERE FID = 902");
        assertTrue(run("link billno 1").contains("TIP: 您要读取的数据在系统中不存在，可能已经被删除。请刷新页面重试！[ID=902,Type=ricc_basedata_log]"));
    }
}
