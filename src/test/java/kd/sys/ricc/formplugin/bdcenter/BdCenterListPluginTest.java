/*
 * Covers the base data centre list. It refuses to open until parameters exist; after that it opens
 * with a merge notice, links an item to its page's list, and allows view on one row only. It
 * migrates base data items into config items together with their groups. It also runs an ISC sync
 * for a ticked scheme row. presetBaseDataItems seeds the tree and the items that the first two
 * tests share. The ISC test seeds its own group and item after linking a target started on port
 * 18530.
 */
package kd.sys.ricc.formplugin.bdcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 基础数据中心打开基础数据项的数据，基础数据项升级迁移为配置项，基础数据项的集成同步
 */
public class BdCenterListPluginTest extends ShellTestCase {

    /** 基础数据分组 101（基础资料）、102（基础资料.人员资料）、103（编码不以c_开头）及其中的数据项 201、预置的 202、203 */
    private void presetBaseDataItems() {
        // Item 202 is flagged preset, and item 203 sits in group 103, whose number x_other lacks
        // the c_ prefix; migration refuses both.
        run("sql INSERT INTO t_ricc_basedata_tree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FLONGNUMBER, FFULLNAME, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                + "(101, 'c_base', '基础资料', 0, 1, 'c_base', '基础资料', '1', '1', 'C'), (102, 'c_user', '人员资料', 101, 2, 'c_base.c_user', '基础资料.人员资料', '1.01', '1', 'C'), "
                + "(103, 'x_other', '其他资料', 101, 2, 'c_base.x_other', '基础资料.其他资料', '1.02', '1', 'C')",
                "sql INSERT INTO t_ricc_basedata_item (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FPAGETYPE, FCANEXCEL, FISPRESET, FENABLE, FSTATUS) VALUES "
                        + "(201, 'c_bduser', '人员', 102, 3004, 'bos_list', '1', '0', '1', 'C'), (202, 'bd_org', '组织', 102, 3005, 'bos_list', '0', '1', '1', 'C'), "
                        + "(203, 'c_bddest', '目标环境', 103, 3002, 'bos_list', '0', '0', '1', 'C')");
    }

    @Test
    public void baseDataCentreOpensTheItemsData() {
        presetBaseDataItems();
        assertTrue(run("open ricc_basedata_item list").contains("OPEN REFUSED ricc_basedata_item list: 系统还没进行参数配置"));
        presetParamsAndGroups();
        // With parameters present the list does open, but it first shows the merge notice as an
        // error; the links below still work.
        assertTrue(run("open ricc_basedata_item list").contains("ERROR: 为便于用户操作，基础数据中心和基础配置中心将进行合并"));
        assertTrue(run("link number 0").contains("OPEN bos_user list"));
        // Ticking rows 0 and 1 together makes view refuse with the one-record tip.
        assertTrue(run("close", "select 0 1", "op view").contains("TIP: 只能选择一条记录。"));
    }

    @Test
    public void migrationCopiesAnItemWithItsGroupsIntoTheConfigCentre() {
        presetBaseDataItems();
        // 配置中心已有同名分组“基础资料.人员资料”及其中的一个配置项
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS) VALUES (1367275628033736704, 'DEV', 'id')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FLONGNUMBER, FFULLNAME, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(11, 'c_cfg', '基础资料', 0, 1, 'c_cfg', '基础资料', '2', '1', 'C'), (12, 'c_cuser', '人员资料', 11, 2, 'c_cfg.c_cuser', '基础资料.人员资料', '2.01', '1', 'C')",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FPAGETYPE, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(21, 'c_dest', '目标环境', 12, 3002, 'bos_list', '2.01.01', '1', 'C')",
                "open ricc_basedata_item list");
        // Row 1 is the preset item 202, so it is refused before any migration form opens.
        assertTrue(run("select 1", "op datamigration").contains("TIP: 【组织】为预置数据，不允许升级迁移"));
        // The full group name 基础资料.人员资料 already exists as config group 12, so item 201 goes there
        // and no group is created.
        String out = run("select 0", "op datamigration", "show");
        assertTrue(out, out.contains("OPEN ricc_basedata_migration") && out.contains("migrationcount=1")
                && out.contains("datanumber=c_bduser dataname=人员 itemgroup=基础资料.人员资料 itemnumber=c_bduser"));
        // The migrated item keeps id 201 and takes order 2.01.02, after the existing 2.01.01 in
        // group 12. Its config type is B and its import type is excel, in line with its FCANEXCEL
        // of '1'. The || operator joins the four values.
        assertEquals("12|2.01.02|B|excel", sqlValue("SELECT FGROUPID || '|' || FORDERFIELD || '|' || FCONFIGTYPE || '|' || FIMPORTTYPE FROM t_ricc_configitems WHERE FID = 201"));
        // After the first migration the item counts as migrated, so a second migration of the same
        // row is refused.
        assertTrue(run("close", "op datamigration").contains("TIP: 基础数据项【人员】已升级迁移，不允许重复升级迁移数据"));

        // Item 203's group number x_other breaks the c_ prefix rule, so the failure appears in the
        // migration form's log.
        out = run("select 2", "op datamigration", "show");
        assertTrue(out, out.contains("loginfo=保存失败，非预置数据编码需以“c_”开头"));
        // The failed item adds no config group, so only the two seeded groups remain, and item 203
        // stays unmarked as migrated.
        assertEquals(2L, sqlValue("SELECT COUNT(*) FROM t_ricc_configtree"));
        assertEquals("0", sqlValue("SELECT FISMIGRATION FROM t_ricc_basedata_item WHERE FID = 203"));

        // 同一新分组下的两个数据项一起迁移
        run("close", "close", "sql INSERT INTO t_ricc_basedata_tree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FLONGNUMBER, FFULLNAME, FORDERFIELD, FENABLE, FSTATUS) "
                + "VALUES (104, 'c_fin', '财务资料', 101, 2, 'c_base.c_fin', '基础资料.财务资料', '1.03', '1', 'C')",
                "sql INSERT INTO t_ricc_basedata_item (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FPAGETYPE, FCANEXCEL, FISPRESET, FENABLE, FSTATUS) VALUES "
                        + "(204, 'c_bdusr', '人员', 104, 3004, 'bos_list', '1', '0', '1', 'C'), (205, 'c_bdorg', '组织', 104, 3005, 'bos_list', '1', '0', '1', 'C')");
        // Rows 3 and 4 are items 204 and 205, both in new group 104, which is absent from the
        // config tree. They migrate in one pass, and both end up with group id 104, the same id as
        // the base data group.
        out = run("open ricc_basedata_item list", "select 3 4", "op datamigration", "show");
        assertTrue(out, out.contains("migrationcount=2"));
        assertEquals(2L, sqlValue("SELECT COUNT(*) FROM t_ricc_configitems WHERE FGROUPID = 104 AND FID IN (204, 205)"));
    }

    @Test
    public void iscSyncOfABaseDataItemRunsTheTickedTrigger() throws Exception {
        presetPacketItem();
        // The target started on port 18530 holds destination account d9, which the sync later
        // copies into the current data centre.
        startTarget(18530, "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FSTATUS, FENABLE) VALUES (41, 'd9', '远程环境', 'http://x', 'C', '1')");
        run("open ricc_schemeconfig");
        setUpIscLink(18530);
        // Entry 2611 is a service flow and 2612 is a data copy trigger. Only the ticked row runs,
        // so ticking row 1 runs the trigger.
        run("close", "sql INSERT INTO t_ricc_basedata_tree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FLONGNUMBER, FFULLNAME, FORDERFIELD, FENABLE, FSTATUS) "
                        + "VALUES (161, 'c_h6g', '集成资料', 0, 1, 'c_h6g', '集成资料', '7', '1', 'C')",
                "sql INSERT INTO t_ricc_basedata_item (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FPAGETYPE, FENABLE, FSTATUS) VALUES (261, 'c_h6bdi', '集成资料项', 161, 3002, 'bos_list', '1', 'C')",
                "sql INSERT INTO t_ricc_basedata_item_ricc_schemeentry (FENTRYID, FID, FSEQ, FISCTYPE, FSCHEMEID) VALUES "
                        + "(2611, 261, 1, 'isc_service_flow', 1700000000000000301), (2612, 261, 2, 'isc_data_copy_trigger', 1700000000000000201)");
        String out = run("open ricc_basedata_item list", "select 0", "op isc_sync", "show");
        assertTrue(out, out.contains("LABEL direction: http://127.0.0.1:18080/ierp[测试环境]-->当前数据中心")
                && out.contains("ricc_schemeentry[1] id=2612 seq=2 isctype=isc_data_copy_trigger scheme=RICC_DESTACCOUNT"));
        // Pressing OK with no scheme row ticked is refused.
        assertTrue(run("op ok").contains("TIP: 请选择集成方案！"));
        assertTrue(run("select ricc_schemeentry 1", "op ok").contains("SUCCESS: 执行成功，复制数据1条"));
        assertEquals("d9", sqlValue("SELECT FNUMBER FROM t_ricc_destaccount WHERE FID = 41"));
        // The base data log records the log type, item id 261, and the scheme number as its bill
        // number; CONCAT joins all three.
        assertEquals("ricc_basedata_item261RICC_DESTACCOUNT", sqlValue("SELECT CONCAT(FLOGTYPE, FBIZOBJECTID, FBILLNO) FROM t_ricc_basedata_log"));

        // user01 is given a role whose disabled-permission entry targets entity 3002, the page of
        // item 261. The sync is therefore refused with a view-permission message before its form
        // opens.
        run("close", "close", "user user01", "sql INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES (9601, 'h6noview', '无目标查看')",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FENTITYTYPE, FPERMITEM) VALUES (9602, 9601, 1, '3002', '47150e89000000ac')",
                "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (9603, 2, 9601)");
        assertTrue(run("open ricc_basedata_item list", "select 0", "op isc_sync").contains("MESSAGE: 您没有【集成资料项】的查看权限，无法进行集成同步请联系管理员授权后操作。"));
    }
}
