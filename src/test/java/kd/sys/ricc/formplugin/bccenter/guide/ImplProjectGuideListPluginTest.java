/*
 * Exercises the config item guide list. The list is refused before parameters exist, and its group
 * tree hides the groups of an undeployed app. The tests also cover the help panel, opening an
 * item's business list with DynamicButtonListPlugin attached, naming missing dependency rows, and
 * adding an item from an app menu entry. presetItems builds on presetParamsAndGroups by adding the
 * undeployed app, its two groups and two items. Each test starts from presetItems.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.sys.ricc.ShellTestCase;

/**
 * 按分组树浏览配置项、查看帮助、打开配置项的业务列表；从应用菜单新增配置项
 */
public class ImplProjectGuideListPluginTest extends ShellTestCase {

    /**
     * Item 21 sits in group 13, and item 22 sits in group 14, which is a child of the undeployed
     * app's group 12. Only item 21 should therefore appear in the tree and the list.
     */
    private void presetItems() {
        presetParamsAndGroups();
        run("sql INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FDEPLOYSTATUS) VALUES (2003, 'hidapp', '未部署应用', 1001, '1')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(12, 'hidapp', '未部署应用', 0, 1, '2', '1', 'C'), (14, 'c_hidsub', '隐藏下级', 12, 2, '2.01', '1', 'C')",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FHELPTEXT, FENABLE) VALUES "
                        + "(21, 'c_ricc_destaccount', '目标数据中心', 13, 3002, 3002, 'bos_list', '1.01.01', 'a<br>b', '1'), "
                        + "(22, 'c_bos_user', '人员', 14, 3004, 3004, 'bos_list', '2.01.01', '', '1')");
    }

    @Test
    public void browseByTreeReadHelpAndOpenTheItemsList() {
        assertTrue(run("open ricc_configitems list").contains("OPEN REFUSED ricc_configitems list: 系统还没进行参数配置"));
        presetItems();
        String out = run("open ricc_configitems list", "show");
        assertTrue(out, out.contains("NODE 13 下级分组") && out.contains("c_ricc_destaccount"));
        // 未部署应用的分组连同下级分组和配置项都不显示
        assertFalse(out, out.contains("NODE 12") || out.contains("NODE 14") || out.contains("c_bos_user"));

        // Item 21's help text 'a<br>b' comes back in the markdown panel under the item name as a
        // heading, with the break turned into a newline; the output shows that newline escaped.
        assertTrue(run("row 0").contains("MARKDOWN markdownap: # 目标数据中心\\na\\nb"));
        assertTrue(run("item data_config").contains("请先在列表界面勾选一条数据。"));
        assertTrue(run("select 0", "item data_config").contains("OPEN ricc_destaccount list"));
        // The show parameters are read right after data_config opened the ricc_destaccount list,
        // and they carry item 21's id as guideId.
        FormShowParameter opened = Host.current().getFormShowParameter();
        assertEquals(21L, ((Number) opened.getCustomParam("guideId")).longValue());
        assertTrue(opened.getFormConfig().getPlugins().stream()
                .anyMatch(p -> p.getClassName().endsWith("DynamicButtonListPlugin")));
    }

    @Test
    public void missingRelyItemsAreNamedByTheirOwnRow() {
        presetItems();
        // Entry 31 points at the existing item 22, while entries 32 and 33 point at id 0. The
        // message must therefore name rows 2 and 3, each by its own sequence.
        run("sql INSERT INTO t_ricc_configitems_relyitementry (FENTRYID, FID, FSEQ, FRELYITEMID) VALUES (31, 21, 1, 22), (32, 21, 2, 0), (33, 21, 3, 0)");
        String out = run("open ricc_configitems list", "select 0", "item data_config");
        assertTrue(out, out.contains("依赖配置项第2行数据不存在") && out.contains("依赖配置项第3行数据不存在"));
    }

    @Test
    public void addAnItemFromAnAppMenuEntry() {
        presetItems();
        run("open ricc_configitems list", "node treeview 13");
        String out = run("item new", "click new");
        assertTrue(out, out.contains("OPEN ricc_itemconfig_add") && out.contains("OPEN ricc_configitems"));
        // selectnew opens the menu picker, and pressing its OK before any menu entry is ticked is
        // refused.
        run("close", "item new", "click selectnew");
        assertTrue(run("click btnok").contains("请先勾选数据"));
        // Picking the ricc_destaccount entry under app menu node 2001 fills in a c_-prefixed
        // number, the page, and group c_sub, which is tree node 13 selected earlier.
        out = run("node tree_cloudappmenu 2001", "click vectorap4003#ricc_destaccount", "click btnok", "show");
        assertTrue(out, out.contains("number=c_ricc_destaccount") && out.contains("page=ricc_destaccount") && out.contains("group=c_sub"));
    }
}
