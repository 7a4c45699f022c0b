/*
 * Runs a transfer task against a second environment started by startSitTarget and checks source
 * tables after each step. A packet of two configuration-item rows is built, submitted and audited.
 * A task is then saved and transferred online. Transfer-and-sync is refused until the SIT
 * environment row allows remote sync, and then it succeeds. Last, a task without a target user is
 * rejected.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 传输任务在线传输到目标环境，传输并同步，查看任务的日志
 */
public class TransferTaskListPluginTest extends ShellTestCase {

    @Test
    public void transferThenTransferAndSyncToTheTarget() throws Exception {
        presetPacketItem();
        startSitTarget(18210, 33, "1");
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close",
                "open ricc_datapacket list", "select 0", "op submit", "op audit", "close", "open ricc_transfertask list", "op new");
        String out = run("show");
        // A new task already has the target data center and user filled in before any field is
        // set.
        assertTrue(out, out.contains("targetdatacenter=1 targetdatacenteruser=13800000001"));
        out = run("set billno T-1", "f7 datapacket DATAPACKET-000001 0", "op save", "close", "select 0", "op transferonline", "wait");
        assertTrue(out, out.contains("LABEL successall: 1"));
        // After the online transfer, the entry status is '0' and the header concatenates status C
        // with completed flag 1.
        assertEquals("0", sqlValue("SELECT FTRANSFERSTATUS FROM t_ricc_transfertaskentry"));
        assertEquals("C1", sqlValue("SELECT CONCAT(FBILLSTATUS, FISCOMPLETED) FROM t_ricc_transfertask"));
        // The log row for target 33 concatenates operation type, state and destination user: '1',
        // '1' and 13800000001.
        assertEquals("1113800000001", sqlValue("SELECT CONCAT(FOPTYPE, FSTATE, FDESTUSER) FROM t_ricc_log WHERE FDESTDATACENTERID = 33"));

        // 已传输成功的传输包不再出现在该目标的传输包列表中
        assertTrue(run("close", "op new", "f7 datapacket DATAPACKET-000001 0").contains("is not in the list"));
        // Refused at this point because FCANREMOTESYNC is not yet set on the SIT environment
        // entry.
        out = run("close", "op transferandsyn");
        assertTrue(out, out.contains("不能直接传输并同步，"));
        run("sql UPDATE T_RICC_ENVENTRY SET FCANREMOTESYNC = '1' WHERE FENVTYPEINFO = 'SIT'", "op transferandsyn", "wait", "close");
        // The entry status moves to '4', and the successful sync log entry reads status 1 with 2
        // rows succeeded, one per selected item.
        assertEquals("4", sqlValue("SELECT FTRANSFERSTATUS FROM t_ricc_transfertaskentry"));
        assertEquals("12", sqlValue("SELECT CONCAT(e.FENTRYSYNSTATUS, e.FENTRYSUCCESSCOUNT) FROM t_ricc_log_synlogentry e "
                + "JOIN t_ricc_log l ON e.FID = l.FID WHERE l.FOPTYPE = '5' AND l.FSTATE = '1'"));
        assertTrue(run("op viewlogs", "show").contains("LIST ricc_log (2 rows)"));

        // Clearing targetdatacenteruser saves T-2 without a user, and the online transfer rejects
        // it by task number.
        out = run("close", "op new", "set billno T-2", "set targetdatacenteruser null", "f7 datapacket DATAPACKET-000001 0", "op save", "close",
                "select 1", "op transferonline");
        assertTrue(out, out.contains("传输任务<T-2>传输的目标数据中心用户没有填写。"));
    }
}
