/*
 * Edits a batch pack scheme row by row: a saved row keeps its item, data selection and filter.
 * Switching to manual selection asks for confirmation and clears the filter. Save is refused once
 * a manually picked record has been deleted.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 维护批量打包方案：配置项行、数据选择方式切换、手工选择数据及其变化校验
 */
public class BatchPackSchemePluginTest extends ShellTestCase {

    @Test
    public void aSchemeKeepsItsRowsAndChecksTheManuallyPickedData() {
        presetBatchPackItems();
        // Row 0 is set to configuration item 21; the shown row carries its dependent item and
        // default filter.
        String out = run("open ricc_packscheme", "set number s01", "set name 方案一", "set item 21 0", "show");
        assertTrue(out, out.contains("item=c_dest itemispreset=false relyconfigitem=配置项分组 filterterm=enable = 1")
                && out.contains("dataselection=A"));
        assertTrue(run("op save").contains("OP save: success"));
        // One entry row is stored with the scheme number, item 21, mode A and the filter.
        assertEquals("s01|21|A|enable = 1", sqlValue("SELECT CONCAT(s.FNUMBER, '|', e.FITEMID, '|', e.FDATASELECTION, '|', e.FFILTERTERM_L) "
                + "FROM t_ricc_packscheme s JOIN t_ricc_packschemeentry e ON e.FID = s.FID"));

        out = run("set dataselection B 0");
        assertTrue(out, out.contains("CONFIRM: 修改数据选择方式为【手工选择】,将清空【过滤条件】数据，请确认是否切换？"));
        out = run("confirm yes", "show");
        assertTrue(out, out.contains("dataselection=B manualsel=待选择") && !out.contains("filterterm="));
        assertTrue(run("link manualsel 0", "select 0 1", "click btnok", "show").contains("manualsel=已选2条"));

        // Account 32, number d2, was among the two picked records; deleting it makes the save fail
        // its change check.
        out = run("sql DELETE FROM t_ricc_destaccount WHERE FID = 32", "op save");
        assertTrue(out, out.contains("TIP: 第1行配置项已选编码为[d2]的数据发生变化，请重新选择数据后再批量打包/保存方案；")
                && out.contains("OP save: cancelled"));
        // Row 1 has no item yet, so opening its filter is refused.
        assertTrue(run("set entryremark x 1", "click filterterm").contains("TIP: 请先选择配置项"));
    }
}
