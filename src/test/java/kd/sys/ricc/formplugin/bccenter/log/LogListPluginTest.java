/*
 * Checks the packet log list. The billno link opens a log, whose dev log item shows the stored
 * exception text. The packet_number link opens the packet. A log that has a task id opens the
 * progress form with that id. A user who has only a special data permission on packets sees a
 * filtered list. Logs 901 to 903 belong to user 2 and log 904 to user 1, so three rows without
 * LOG-ADM pin down the filter.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.stub.Host;
import kd.sys.ricc.ShellTestCase;

/**
 * 传输包日志列表（数据权限）、进度界面与日志详情
 */
public class LogListPluginTest extends ShellTestCase {

    @Test
    public void logListDetailProgressAndSpecialDataPermission() {
        run("sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FENABLE, FDATASOURCE, FCREATORID) VALUES "
                        + "(41, 'PK_ADM', '管理员的包', 'C', '1', '0', 1), (42, 'PK_U1', '用户的包', 'A', '1', '0', 2)",
                "sql INSERT INTO t_ricc_log (FID, FBILLNO, FPACKETID, FOPTYPE, FSTATE, FOPUSERID, FTASKID, FDEVMESSAGE_TAG) VALUES "
                        + "(901, 'LOG-DEV', 42, '0', '2', 2, '', 'java.lang.NullPointerException at X.y'), "
                        + "(902, 'LOG-RUN', 42, '3', '4', 2, 'task-404', ''), (903, 'LOG-UP', 0, '6', '1', 2, '', ''), "
                        + "(904, 'LOG-ADM', 41, '7', '1', 1, '', '')");
        String out = run("open ricc_log list", "link billno 0", "item viewdevlog");
        assertTrue(out, out.contains("OPEN ricc_log\n") && out.contains("TEXT devmessage: java.lang.NullPointerException at X.y"));
        // The packet_number link on row 0 produces OPEN ricc_datapacket. The billno link on row 1
        // is LOG-RUN, which carries task-404, so it opens the progress form.
        out = run("close", "link packet_number 0", "close", "link billno 1");
        assertTrue(out, out.contains("OPEN ricc_datapacket") && out.contains("OPEN ricc_addpacketprogress"));
        assertEquals("task-404", Host.current().getFormShowParameter().getCustomParam("ricc_taskid"));

        // user01 没有传输包的查看权限，只有特殊数据权限：只看到自己的传输包和自己上传的日志
        run("sql INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES (501, 'noview', '禁止查看传输包')",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FBIZAPP, FENTITYTYPE, FPERMITEM) VALUES (5011, 501, 1, '2001', '3001', '47150e89000000ac')",
                "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (502, 2, 501)",
                "sql INSERT INTO t_perm_specialdataperm (FID, FUSERID, FENTITYTYPE, FPERMITEM, FOBJENABLED) VALUES (503, 2, 'ricc_datapacket', 'view', '1')");
        // Logs 901 and 902 show through user 2's packet 42. LOG-UP has packet id 0, so it shows
        // only because user 2 uploaded it.
        out = run("user user01", "open ricc_log list", "show");
        assertTrue(out, out.contains("LIST ricc_log (3 rows)") && out.contains("billno=LOG-UP") && !out.contains("LOG-ADM"));
    }
}
