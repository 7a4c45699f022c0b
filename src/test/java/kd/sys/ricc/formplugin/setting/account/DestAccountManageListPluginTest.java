/*
 * Exercises the data-centre list: opening is for administrators only, save trims the URL and
 * refuses a malformed one, set-default asks before replacing a default, and the test operation
 * succeeds against a started target and fails on a port without one. Records are created through
 * the list's new form in the same shell session.
 */
package kd.sys.ricc.formplugin.setting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 目标环境列表仅管理员可用，保存规则，设为默认，测试连接
 */
public class DestAccountManageListPluginTest extends ShellTestCase {

    @Test
    public void listIsForAdministratorsOnly() {
        String out = run("user user01", "open ricc_destaccount list");
        assertTrue(out, out.contains("OPEN REFUSED ricc_destaccount list"));
        out = run("user administrator", "open ricc_destaccount list");
        assertTrue(out, out.contains("OPEN ricc_destaccount list"));
    }

    @Test
    public void saveTrimsUrlAndRefusesMalformedOne() {
        // The quotes keep the spaces around the URL so trimming on save shows in the stored value.
        String out = run("open ricc_destaccount list", "op new", "set number 1001", "set name A", "set appsecuret s",
                "set evnurl \"  http://127.0.0.1:1/ierp  \"", "op save");
        assertTrue(out, out.contains("OP save: success"));
        assertEquals("http://127.0.0.1:1/ierp", sqlValue("SELECT FEVNURL FROM t_ricc_destaccount"));
        // A saved record gets status C.
        assertEquals("C", sqlValue("SELECT FSTATUS FROM t_ricc_destaccount"));

        out = run("set evnurl not-a-url", "op save");
        assertTrue(out, out.contains("环境地址格式不正确，请检查后再保存"));
        // The refused save leaves the stored URL as it was.
        assertEquals("http://127.0.0.1:1/ierp", sqlValue("SELECT FEVNURL FROM t_ricc_destaccount"));
    }

    @Test
    public void setDefaultAsksAndLeavesOneDefault() {
        run("open ricc_destaccount list");
        for (String number : new String[]{"1001", "1002"}) {
            // close returns to the list, so the next op new starts from it.
            run("op new", "set number " + number, "set name " + number, "set appsecuret s", "set evnurl http://127.0.0.1:1/" + number,
                    "op save", "close");
        }
        // No default exists yet, so setdefault succeeds without asking.
        String out = run("select 0", "op setdefault");
        assertTrue(out, out.contains("SUCCESS: 设置成功。"));
        out = run("select 1", "op setdefault");
        assertTrue(out, out.contains("CONFIRM: 已经存在默认的连接数据中心，是否进行替换？"));
        out = run("confirm yes");
        assertTrue(out, out.contains("SUCCESS: 设置成功。"));
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount WHERE FISDEFAULT = '1'")).longValue());
        assertEquals("1002", sqlValue("SELECT FNUMBER FROM t_ricc_destaccount WHERE FISDEFAULT = '1'"));
    }

    @Test
    public void testConnectionReachesTheTarget() throws Exception {
        startTarget(18191);
        run("open ricc_destaccount list");
        // Only 18191 has a started target; 18199 has none.
        for (String port : new String[]{"18191", "18199"}) {
            run("op new", "set number " + port, "set name " + port, "set appsecuret s", "set evnurl http://127.0.0.1:" + port, "op save", "close");
        }
        assertTrue(run("select 0", "op test").contains("SUCCESS: 连接成功。"));
        String out = run("select 1", "op test");
        // The failure message carries the underlying connection error.
        assertTrue(out, out.contains("连接失败,请检查连接信息是否正确") && out.contains("连接目标环境失败"));
    }
}
