/*
 * Runs one-key packing of scheme items into a single packet and shows the result in a progress
 * form. The tests cover all items packed, and a partial failure where the packet is kept or
 * discarded. They also cover total failure, a scheme without items, a missing permission, and
 * packing from the item list in the background. openScheme builds a two-row scheme, and its flag
 * gives row 1 a filter that matches nothing.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 一键打包方案的配置项到一个传输包，进度界面显示结果；部分失败时选择保留或丢弃传输包
 */
public class BatchPackProgressFormPluginTest extends ShellTestCase {

    /** 方案两行：c_dest与c_tree（从配置项F7一次选两个）；c_tree的过滤条件可以选不到数据 */
    private void openScheme(boolean treeMatchesNothing) {
        presetBatchPackItems();
        // Ticking rows 0 and 1 in the item F7 adds both items as scheme rows.
        run("open ricc_packscheme", "set number s02", "set name 方案二", "item additem", "select 0 1", "click btnok");
        if (treeMatchesNothing) {
            // The close payload returns a filter of number = zzz to row 1.
            run("set entryremark x 1", "click filterterm",
                    "close {\"exprDesc\":\"number = zzz\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"number\",\"value\":[\"zzz\"]}]}}");
        }
    }

    @Test
    public void bothItemsOfTheSchemeArePackedIntoOnePacket() {
        openScheme(false);
        String out = run("op save", "op startpack", "op ok", "wait");
        assertTrue(out, out.contains("OPEN ricc_onekeypack") && out.contains("LABEL successall: 2")
                && out.contains("CONTROL btncancel {\"text\":{\"zh_CN\":\"关闭\"}}"));
        // Both items become sub-packets of one packet.
        assertEquals(2, ((Number) sqlValue("SELECT FSUBPACKETCOUNT FROM t_ricc_datapacket")).intValue());
        // The log row tied to the scheme has operation type 2, state 1 and two successes.
        assertEquals("2|1|2", sqlValue("SELECT CONCAT(l.FOPTYPE, '|', l.FSTATE, '|', l.FSUCCESSCOUNT) FROM t_ricc_log l "
                + "JOIN t_ricc_packscheme s ON s.FID = l.FBATCHPACKSCHEMEID"));
    }

    @Test
    public void aPartlyPackedPacketIsDiscardedOrKept() {
        openScheme(true);
        String out = run("op startpack", "op ok", "wait");
        // Row 0 packs and row 1 finds nothing, so the count is one success and one failure.
        assertTrue(out, out.contains("LABEL msglabel: 传输包DATAPACKET-000001部分配置项打包失败（成功1项，失败1项），是否保留当前传输包？"));
        run("click discard");
        // Discarding removes the packet.
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_datapacket")).longValue());

        // Running again and choosing save keeps the packet with only its successful sub-packet.
        run("op startpack", "op ok", "wait", "click save");
        assertEquals(1, ((Number) sqlValue("SELECT FSUBPACKETCOUNT FROM t_ricc_datapacket")).intValue());
    }

    @Test
    public void nothingPackedOrNothingToPackIsTold() {
        openScheme(true);
        // With every account deleted, row 0 has no data either, so both rows fail.
        run("sql DELETE FROM t_ricc_destaccount");
        assertTrue(run("op startpack", "op ok", "wait").contains("LABEL msglabel: 批量打包任务执行全部失败，异常信息如下："));

        assertTrue(run("click close").contains("CLOSE ricc_onekeypackconfirm"));
        // A newly opened scheme has no rows, so packing stops at the row check.
        assertTrue(run("close", "open ricc_packscheme", "op startpack").contains("TIP: 请先在配置信息分录选择需要打包的配置项"));
        run("sql INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES (501, 'nopack', '无批量打包')",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FBIZAPP, FENTITYTYPE, FPERMITEM) VALUES (5011, 501, 1, '2001', '3003', '2EQ14YWDAHC7')",
                "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (502, 2, 501)");
        // Setting an item first passes the row check, so user01 reaches the permission check.
        assertTrue(run("set item 22 0", "user user01", "op startpack").contains("TIP: 您没有批量打包的功能权限,请联系管理员处理。"));
    }

    @Test
    public void chosenConfigItemsPackedInTheBackgroundReportAtTheEnd() {
        presetBatchPackItems();
        // Closing after a short wait moves the run to the background, and its result is reported
        // when it ends.
        run("open ricc_configitems list", "select 0 1", "item onekeypack", "op startpack", "op ok", "wait 3", "close");
        String out = run("confirm yes", "wait");
        assertTrue(out, out.contains("BACKGROUND TASK") && out.contains("SUCCESS: 2项配置打包全部成功！传输包编码：DATAPACKET-000001"));
    }
}
