/*
 * Checks the preview opened from a packet's sync confirmation, before and after the sync runs. The
 * helper builds a packet from every data row of the first configuration item, submits and audits
 * it, then starts the sync step. Each test calls presetPacketItem before the helper, adjusts
 * preview support and source rows by SQL, and reads the labels and grid rows that show prints.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 同步前预览传输包数据：同步前为新增、同步后为修改；分页；按字段过滤
 */
public class PacketSynPreViewPluginTest extends ShellTestCase {

    /** 传输包（配置项 c_dest 的全部数据）审核后打开同步确认 */
    private void openSyncConfirm() {
        // The order matters: rows are picked and added to a packet, the dialogs closed, and the
        // new packet submitted and audited before sync is offered.
        run("open ricc_configitems list", "select 0", "item data_config", "select all", "item addpacket", "op ok", "wait", "close", "close",
                "open ricc_datapacket list", "select 0", "op submit", "op audit", "op sync");
    }

    @Test
    public void rowsAreNewBeforeTheSyncAndModifiedAfterIt() {
        presetPacketItem();
        openSyncConfirm();
        // Preview is refused while FSUPPORTPREVIEW is unset, which is why the next step sets it.
        assertTrue(run("click btnpreview").contains("OPEN REFUSED ricc_dapacket_preview: 当前传输包内配置项暂不支持预览，请检查。"));

        // With t_ricc_destaccount emptied, both packet rows count as new.
        run("sql UPDATE t_ricc_configitems SET FSUPPORTPREVIEW = '1'", "sql DELETE FROM t_ricc_destaccount");
        String out = run("click btnpreview", "show");
        assertTrue(out, out.contains("LABEL datacenter: 当前数据中心") && out.contains("LABEL newcount: 2") && out.contains("LABEL pageindex: 第 1 页")
                && out.contains("LABEL totalpage: 共 1 页") && out.contains("curid=32 curnumber=d2 curname=生产环境 result=1"));
        // Searching without a filter field only gives a tip; with curfirst chosen, the value 32
        // narrows the grid to one row.
        assertTrue(run("search filtervalue d2").contains("TIP: 请先选择过滤字段。"));
        out = run("set filterfield curfirst", "search filtervalue 32", "show");
        assertTrue(out, out.contains("entryentity[0] id=0 seq=1 curid=32") && !out.contains("entryentity[1]"));

        // After btnsyn has run, both rows count as modified and the target columns equal the
        // current ones.
        out = run("close", "click btnsyn", "wait", "close", "click btnpreview", "show");
        assertTrue(out, out.contains("LABEL modifcount: 2") && out.contains("curid=31 curnumber=d1 curname=测试环境 tarid=31 tarnumber=d1 tarname=测试环境 result=0"));
    }

    @Test
    public void aPacketOfMoreThanAThousandRowsPages() {
        presetPacketItem();
        // The 999 rows added here give the 1001 rows checked below, which spread over two pages.
        run("sql UPDATE t_ricc_configitems SET FSUPPORTPREVIEW = '1'",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FSTATUS, FENABLE) SELECT X + 100, CONCAT('n', X), 'x', 'C', '1' FROM SYSTEM_RANGE(1, 999)");
        openSyncConfirm();
        String out = run("click btnpreview");
        assertTrue(out, out.contains("LABEL total: 1001") && out.contains("LABEL totalpage: 共 2 页"));
        out = run("click next", "show");
        // Page 2 holds only the one remaining row, and next and end are disabled on the last page.
        assertTrue(out, out.contains("LABEL pageindex: 第 2 页") && out.contains("DISABLED next, end") && !out.contains("entryentity[1]"));
    }
}
