/*
 * Exercises the pack-scheme service. savePackScheme inserts a scheme, or updates the existing one
 * with the same number; getSchemesByNumber and deletePackScheme are then checked against the
 * stored id. presetBatchPackItems runs before each test, and the second test shows that an empty
 * list or an unknown item id saves nothing.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 打包方案微服务：保存（新增、按编码更新）、按编码查询、删除
 */
public class PackSchemeServiceImplTest extends ShellTestCase {

    private static final String SAVE = "call sys ricc PackSchemeService savePackScheme ";

    @Test
    public void schemesAreSavedFoundAndDeleted() {
        presetBatchPackItems();
        // The seeded item gets a full-length id so the itemid in the JSON matches it.
        run("sql UPDATE t_ricc_configitems SET FID = 1800000000000000021 WHERE FID = 21");
        String out = run(SAVE + "[[{\"number\":\"s09\",\"name\":\"方案九\",\"packschemeentry\":[{\"itemid\":1800000000000000021}]}]]");
        assertTrue(out, out.contains("RESULT {\"success\":true}"));
        Object id = sqlValue("SELECT FID FROM t_ricc_packscheme");
        // A new scheme is stored with status C, and its entry with data selection A.
        assertEquals("C|A", sqlValue("SELECT CONCAT(s.FSTATUS, '|', e.FDATASELECTION) FROM t_ricc_packscheme s JOIN t_ricc_packschemeentry e ON e.FID = s.FID"));

        // Saving number s09 again keeps the first id and renames the scheme; the entries are
        // replaced, so two itemids give a count of 2, not 3.
        run(SAVE + "[[{\"number\":\"s09\",\"name\":\"方案九改\",\"packschemeentry\":[{\"itemid\":1800000000000000021},{\"itemid\":1800000000000000021}]}]]");
        assertEquals(id + "|方案九改|2", sqlValue("SELECT CONCAT(s.FID, '|', s.FNAME, '|', COUNT(*)) FROM t_ricc_packscheme s "
                + "JOIN t_ricc_packschemeentry e ON e.FID = s.FID GROUP BY s.FID, s.FNAME"));
        assertTrue(run("call sys ricc PackSchemeService getSchemesByNumber [[\"s09\"]]").contains("\"pkValue\":" + id));

        out = run("call sys ricc PackSchemeService deletePackScheme [[" + id + "]]");
        assertTrue(out, out.contains("\"successPkIds\":[" + id + "]"));
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_packscheme")).longValue());
    }

    @Test
    public void wrongArgumentsAreRefused() {
        presetBatchPackItems();
        // An empty scheme list is refused with a parameter error.
        assertTrue(run(SAVE + "[[]]").contains("参数错误，请输入录入批量打包方案所需的参数"));
        String out = run(SAVE + "[[{\"number\":\"s10\",\"name\":\"x\",\"packschemeentry\":[{\"itemid\":1800000000000000099}]}]]");
        assertTrue(out, out.contains("参数错误，输入的配置项id: 1800000000000000099。在当前环境未找到对应配置项"));
        // The unknown item stops the save, so no scheme row exists.
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_packscheme")).longValue());
    }
}
