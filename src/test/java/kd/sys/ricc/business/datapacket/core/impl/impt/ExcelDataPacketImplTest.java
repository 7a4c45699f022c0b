/*
 * Checks a configuration item whose import type is excel: its ticked group nodes are written into
 * an xlsx sub-packet, and the sync operation brings them back through the platform's import.
 * selectTwoNodes builds the fixture on top of presetPacketItem and leaves two rows ticked in the
 * item's data list. packTwoNodes then adds them to a packet, submits and audits it, and deletes
 * the source rows, so any node found after sync must have come from the sheet. Each test chains
 * shell commands through run, and later commands act on the forms earlier ones opened.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.sys.ricc.ShellTestCase;

/**
 * Excel方式的配置项（配置项分组）打包为xlsx子传输包，同步时经平台引入
 */
public class ExcelDataPacketImplTest extends ShellTestCase {

    /** 分组下两个c_节点、引入模板41、Excel配置项c_tree，打开其数据列表并勾选两个节点 */
    private void selectTwoNodes() {
        presetPacketItem();
        // Both numbers start with c_, which the import requires; the second test renames one node
        // to break that rule. Template 41 points at business object 3006, the same page the item
        // uses.
        run("sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(15, 'c_n1', '节点一', 11, 2, '1.01', '1', 'C'), (16, 'c_n2', '节点二', 11, 2, '1.02', '1', 'C')",
                "sql INSERT INTO t_bas_importtemplate (FID, FNUMBER, FNAME, FBIZOBJECTID) VALUES (41, 'tpl_tree', '分组模板', 3006)",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, "
                        + "FIMPORTTEMPLATE, FIMPORTTEMPLATEID, FKEYFIELDS, FSUPPORTADDTOPACKET, FRELYLEVEL, FENABLE, FSTATUS) VALUES "
                        + "(22, 'c_tree', '配置项分组', 11, 3006, 3006, 'bos_list', '1.02', 'excel', 41, '41', ',number,', '1', 1, '1', 'C')",
                "open ricc_configitems list", "select 1", "item data_config", "select 1 2");
    }

    /** 打包勾选的两个节点，审核传输包后删除节点 */
    private void packTwoNodes(String... before) {
        selectTwoNodes();
        // Extra commands run after the rows are ticked but before addpacket, so they change what
        // is written into the sheet.
        run(before);
        // The nodes are deleted only after audit, so the packet already holds them and a later
        // count proves the import.
        run("item addpacket", "op ok", "close", "close", "open ricc_datapacket list", "select 0", "op submit", "op audit",
                "sql DELETE FROM t_ricc_configtree WHERE FID IN (15, 16)");
    }

    @Test
    public void theNodesGoToSheet1AndComeBackBySync() throws Exception {
        packTwoNodes();
        String fileName = (String) sqlValue("SELECT FFILENAME FROM t_ricc_subdatapacket");
        // The sub-packet file is named after the item number plus a numeric part, e.g.
        // c_tree_123.xlsx.
        assertTrue(fileName, fileName.matches("c_tree_\\d+\\.xlsx"));
        String url = (String) sqlValue("SELECT a.FURL FROM t_bd_attachment a JOIN t_ricc_subdatapacket_subdatapacketfile f ON f.FBASEDATAID = a.FID");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("sheet1");
            // POI rows are zero-based: the field key sits in the third row and data starts at
            // index 4. Index 5 is the sixth sheet row, which is the row the second test's error
            // message names.
            assertEquals("number", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("c_n1", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("c_n2", sheet.getRow(5).getCell(0).getStringCellValue());
        }

        run("op sync", "click btnsyn", "wait");
        // Both nodes come back, and under parent 11.
        assertEquals(2L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_configtree WHERE FNUMBER IN ('c_n1', 'c_n2') AND FPARENTID = 11")).longValue());
        // Status 1 and success count 2 concatenate to "12".
        assertEquals("12", sqlValue("SELECT CONCAT(FENTRYSYNSTATUS, FENTRYSUCCESSCOUNT) FROM t_ricc_log_synlogentry"));
    }

    @Test
    public void aNodeWithoutCFailsAndAUserWithoutImportRightImportsNothing() {
        // Node 16 is packed as n2, without the c_ prefix, so only c_n1 can be saved.
        packTwoNodes("sql UPDATE t_ricc_configtree SET FNUMBER = 'n2' WHERE FID = 16");
        run("op sync", "click btnsyn", "wait", "close", "close");
        assertTrue(sqlValue("SELECT FSYNLOG_TAG FROM t_ricc_log_synlogentry").toString().startsWith(
                "导入部分成功, 总数：2, 成功：1, 失败：1, 错误信息：\n第6行：保存失败，非预置数据编码需以“c_”开头"));

        // c_n1 is deleted so a second import would have to recreate it. A role carrying a
        // permission entry on entity type 3006 is then given to user id 2 before the shell
        // switches to user01.
        run("sql DELETE FROM t_ricc_configtree WHERE FNUMBER = 'c_n1'",
                "sql INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES (51, 'noimport', '不能引入分组')",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FENTITYTYPE, FPERMITEM) VALUES (52, 51, 1, '3006', '4730fc5d000003ae')",
                "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (53, 2, 51)", "user user01", "op sync", "click btnsyn", "wait");
        // The import left nothing behind; the log entry below gives the permission reason.
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_configtree WHERE FNUMBER = 'c_n1'")).longValue());
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_log_synlogentry WHERE FSYNLOG_TAG LIKE '导入失败，可能是用户没有对应页面的导入权限%'")).longValue());
    }

    @Test
    public void aDeletedTemplateOrNoRowsStopThePacking() {
        selectTwoNodes();
        // With every template gone, addpacket stops before any sheet is built.
        assertTrue(run("sql DELETE FROM t_bas_importtemplate", "item addpacket", "op ok")
                .contains("添加到传输包失败！原因：导入导出模板已被删除或尚未配置，请进入基础配置中心重新配置模板"));
        // Template 41 is restored, so the failure reason moves on to the empty data after both
        // nodes are deleted.
        assertTrue(run("close", "sql INSERT INTO t_bas_importtemplate (FID, FNUMBER, FNAME) VALUES (41, 'tpl_tree', '分组模板')",
                "sql DELETE FROM t_ricc_configtree WHERE FID IN (15, 16)", "item addpacket", "op ok").contains("添加到传输包失败！原因：暂无数据可以导出。"));
    }
}
