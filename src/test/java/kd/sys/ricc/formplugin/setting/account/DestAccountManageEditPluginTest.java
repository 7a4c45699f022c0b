/*
 * Checks two behaviours of the data-centre edit form: saving a second default asks first and after
 * confirmation leaves one default, and choosing a data centre listed by a started target fills the
 * number and name.
 */
package kd.sys.ricc.formplugin.setting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 在目标环境表单上保存为默认时，确认后替换原默认
 */
public class DestAccountManageEditPluginTest extends ShellTestCase {

    @Test
    public void savingADefaultAsksAndReplacesTheOldOne() {
        run("open ricc_destaccount list", "op new", "set number 1001", "set name A", "set appsecuret s",
                "set evnurl http://127.0.0.1:1/a", "set isdefault true", "op save", "close", "op new", "set number 1002",
                "set name B", "set appsecuret s", "set evnurl http://127.0.0.1:1/b", "set isdefault true");
        String out = run("op save");
        assertTrue(out, out.contains("CONFIRM: 已经存在默认的连接数据中心，是否进行替换？"));
        // The question comes before any write: only record A exists yet.
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount")).longValue());

        run("confirm no");
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount")).longValue());
        out = run("op save", "confirm yes");
        assertTrue(out, out.contains("SUCCESS: 保存成功。") && out.contains("CLOSE ricc_destaccount"));
        assertEquals("1002", sqlValue("SELECT FNUMBER FROM t_ricc_destaccount WHERE FISDEFAULT = '1'"));
        // B is now the default and exactly one default remains.
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount WHERE FISDEFAULT = '1'")).longValue());
    }

    @Test
    public void pickingADataCentreOfTheTargetSetsNumberAndName() throws Exception {
        startTarget(18240);
        // Record 35 has no URL, so the number picker cannot reach a target.
        run("sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE) VALUES "
                + "(33, '9', '旧名', 'http://127.0.0.1:18240', 's', 'C', '1'), (35, '8', '无地址', NULL, 's', 'C', '1')");
        assertTrue(run("open ricc_destaccount 33").contains("ITEMS datacenter: 1=数据中心1(1)"));
        run("click number", "select entryentity 0", "click btnok");
        // The picked data centre's number and name replace 9 and the old name.
        assertTrue(run("show").contains("number=1 name=数据中心1"));
        // getdatacenterlist returns the target's data centres as JSON with their account ids.
        assertTrue(run("op getdatacenterlist", "show").contains("content=[{\"accountId\":\"1\""));

        assertTrue(run("close", "close", "open ricc_destaccount 35", "click number").contains("TIP: 请先填写环境的连接地址。"));
    }
}
