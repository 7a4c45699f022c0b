/*
 * Seeds an enabled item c_tree and a disabled item c_off next to the packet item. After a confirm,
 * the summary's background update runs. The test checks that only enabled items get rows with
 * their data counts. The count link opens the item's data list, and once the item row is deleted
 * the link reports it missing.
 */
package kd.sys.ricc.formplugin.datasummary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 数据统计在后台重新统计启用的配置项的数据总数，点击总数打开配置项的数据
 */
public class DataSummaryListPluginTest extends ShellTestCase {

    @Test
    public void backgroundUpdateCountsTheDataOfEnabledItems() {
        presetPacketItem();
        // c_off has FENABLE '0', so it is left out and the summary holds two rows.
        run("sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FENABLE, FSTATUS, FCONFIGTYPE) VALUES "
                + "(22, 'c_tree', '分组', 11, 3006, 3006, 'bos_list', '1', 'C', 'B'), (23, 'c_off', '停用', 11, 3004, 3004, 'bos_list', '0', 'C', 'B')",
                "open ricc_datasummary list");
        assertTrue(run("op backupdate").contains("CONFIRM: 该操作将重新更新所有基础配置项的数据总数，耗时较长，确认执行？"));
        assertTrue(run("confirm yes").contains("SUCCESS: 执行成功，请稍后查看日志获取执行状态或者刷新页面获取执行结果。"));
        String out = run("wait", "op refresh", "show");
        assertTrue(out, out.contains("LABEL tips: 最后更新时间：") && out.contains("(2 rows)"));
        assertTrue(out, out.contains("number=c_dest name=目标环境 count=2") && out.contains("number=c_tree name=分组 count=1"));

        assertTrue(run("link count 0").contains("OPEN ricc_destaccount list"));
        // Deleting item 21 leaves its summary row in place until the next update, so the link on
        // row 0 finds no item.
        run("close", "sql DELETE FROM t_ricc_configitems WHERE FID = 21");
        assertTrue(run("link count 0").contains("TIP: 数据库中找不到勾选的数据，有可能已被别人删除，请点击 ”后台更新“ 更新数据。"));
    }
}
