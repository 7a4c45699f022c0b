/*
 * Drives the transfer-packet list form through the shell commands inherited from ShellTestCase,
 * seeding tables with SQL and checking the text each run call prints. The first test shows the
 * list is refused until a row exists in T_RICC_INITCONFIG. The second seeds environment, packet,
 * log and transfer-task rows, then checks disabled buttons, the copy rule, the one-row limit for
 * viewing logs and the task query. Form state carries over between run calls, so each select or op
 * acts on whatever the previous call left open.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 参数未配置时传输包列表不能打开，配置后可打开
 */
public class PacketManageListPluginTest extends ShellTestCase {

    @Test
    public void listOpensOnlyOnceParametersExist() {
        String out = run("open ricc_datapacket list");
        assertTrue(out, out.contains("OPEN REFUSED ricc_datapacket list: 系统还没进行参数配置"));

        // Inserting only the configuration row, with the same fixed id used elsewhere, is enough
        // for the list to open.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE) VALUES (1367275628033736704, 'DEV')");
        out = run("open ricc_datapacket list");
        assertTrue(out, out.contains("OPEN ricc_datapacket list"));
    }

    /** 环境开关关闭时按钮禁用；仅手工新增的传输包可复制；查看日志只能勾选一条 */
    @Test
    public void buttonsByEnvironmentCopyAndViewLogs() {
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE) VALUES (1367275628033736704, 'DEV')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO) VALUES (1, 1367275628033736704, 1, 'DEV')",
                "sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FENABLE, FDATASOURCE, FREMARKS) VALUES "
                        + "(41, 'PK_UP', '上传包', 'C', '1', '1', 'r1'), (42, 'PK_MAN', '手工包', 'C', '1', '0', 'r2')",
                "sql INSERT INTO t_ricc_log (FID, FBILLNO, FPACKETID, FOPTYPE, FSTATE) VALUES (901, 'LOG1', 42, '7', '1'), (902, 'LOG2', 41, '6', '1')");
        String out = run("open ricc_datapacket list", "show");
        assertTrue(out, out.contains("DISABLED tblsync, tblupload, srcdatacenter, syncstate, tbldownload, tblnew, tblcopy"));

        // Row 0 is PK_UP with FDATASOURCE '1' and row 1 is PK_MAN with '0', so only row 1 passes
        // the copy check.
        out = run("select 0", "op copy");
        assertTrue(out, out.contains("TIP: 仅手工新增的传输包才允许复制") && out.contains("OP copy: cancelled"));
        out = run("select 1", "op copy", "show");
        // The copy opens as an unsaved form (id=0) with status A, carrying over the source's
        // number, name and remarks.
        assertTrue(out, out.contains("FORM ricc_datapacket id=0 number=PK_MAN name=手工包 status=A") && out.contains("remarks=r2"));

        // close returns to the list before selecting again; only LOG1 points at packet 42, so one
        // log row is listed.
        out = run("close", "select 1", "op viewlogs", "show");
        assertTrue(out, out.contains("LIST ricc_log (1 rows)") && out.contains("billno=LOG1"));
        out = run("close", "select 0 1", "op viewlogs");
        assertTrue(out, out.contains("TIP: 只能勾选一条数据。"));

        // 查询传输任务：只列出含所选传输包的任务
        run("sql INSERT INTO t_ricc_transfertask (FID, FBILLNO, FBILLSTATUS) VALUES (51, 'T-A', 'A'), (52, 'T-B', 'A')",
                "sql INSERT INTO t_ricc_transfertaskentry (FENTRYID, FID, FSEQ, FDATAPACKETID) VALUES (511, 51, 1, 41)");
        // Packet 42 has no task entry, while packet 41 is referenced only by T-A, so T-B is left
        // out.
        assertTrue(run("select 1", "op querytransfertask").contains("传输包【PK_MAN】暂未创建传输任务！"));
        out = run("select 0", "op querytransfertask", "show");
        assertTrue(out, out.contains("LIST ricc_transfertask (1 rows)") && out.contains("billno=T-A"));
    }
}
