/*
 * Builds throwaway Excel workbooks of config item rows and imports them into the config item list
 * through the ShellTestCase script runner. The test then checks the result message, the saved rows
 * and the import log. The xlsx helper writes the field keys on sheet row index 2 and the data from
 * index 4, which is the layout the import reads. Both imports run in one session, so the second
 * import's log row is picked out by its total.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 配置项列表引入Excel中的配置项
 */
public class ConfigItemImportPluginTest extends ShellTestCase {

    /** 引入文件：sheet1第3行为字段标识，第5行起为数据（分组ricc，配置表单ricc_destaccount） */
    private static String xlsx(String... numbers) throws Exception {
        File file = File.createTempFile("items", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("sheet1");
            String[] keys = {"number", "name", "group.number", "page.number", "pagetype", "importtype"};
            // Row index 2 is the third sheet row and index 4 the fifth, so the first number lands
            // on row 5; that is why the single-item failure names 第5行.
            Row keyRow = sheet.createRow(2);
            for (int c = 0; c < keys.length; c++) {
                keyRow.createCell(c).setCellValue(keys[c]);
            }
            for (int r = 0; r < numbers.length; r++) {
                // Only the number varies between rows; the name takes the loop index, so each row
                // still gets a distinct name.
                String[] values = {numbers[r], "条目" + r, "ricc", "ricc_destaccount", "bos_list", "json"};
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            book.write(out);
        }
        return file.getPath();
    }

    @Test
    public void itemsNumberedWithCAreImported() throws Exception {
        presetParamsAndGroups();
        // The attach command takes the workbook's path, so the same open list can attach a second
        // file later without being reopened.
        String out = run("open ricc_configitems list", "op importdata", "attach attachmentpanel " + xlsx("c_item01", "c_item02"), "click btnok");
        assertTrue(out, out.contains("引入完成，总数：2，成功：2，失败：0"));
        assertEquals("c_item01,c_item02", sqlValue("SELECT GROUP_CONCAT(FNUMBER ORDER BY FNUMBER) FROM t_ricc_configitems WHERE FGROUPID = 11 AND FPAGE = 3002"));
        // CONCAT joins FTOTAL and FFAILED, so total 2 with failed 0 reads as "20"; this works only
        // while the log table holds a single row.
        assertEquals("20", sqlValue("SELECT CONCAT(FTOTAL, FFAILED) FROM t_bas_importlog"));

        // item03 lacks the c_ prefix, so its save is rejected and a second log row records total 1
        // and failed 1, read as "11".
        out = run("attach attachmentpanel " + xlsx("item03"), "click btnok");
        assertTrue(out, out.contains("第5行：保存失败，非预置数据编码需以“c_”开头"));
        assertEquals("11", sqlValue("SELECT CONCAT(FTOTAL, FFAILED) FROM t_bas_importlog WHERE FTOTAL = 1"));
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_configitems WHERE FNUMBER = 'item03'")).longValue());
    }
}
