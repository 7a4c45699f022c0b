/*
 * Calls the configuration-item micro-services through the shell's call command with JSON argument
 * arrays, then checks the RESULT text and the table contents. The first test saves groups and an
 * item under the c_ prefix rule, checks group ordering and the unknown-group error, and deletes by
 * id. The second test checks the parameter and administrator queries before and after
 * presetParamsAndGroups, and as user01.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 配置项与配置项分组的保存、删除微服务；参数是否设置、是否管理员
 */
public class ConfigItemServiceImplTest extends ShellTestCase {

    /**
     * Each call appends the method name and its JSON argument array to this prefix.
     */
    private static final String CALL = "call sys ricc ConfigItemService ";

    @Test
    public void saveAndDeleteThroughTheService() {
        assertTrue(run(CALL + "saveConfigTree [[{\"number\":\"c_g1\",\"name\":\"分组一\"}]]").contains("RESULT {\"success\":true}"));
        // A number without the c_ prefix is refused, so only the first group is stored.
        assertTrue(run(CALL + "saveConfigTree [[{\"number\":\"g1\",\"name\":\"分组二\"}]]").contains("保存失败，非预置数据编码需以“c_”开头"));
        assertEquals(1L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_configtree")).longValue());
        // 下级分组按上级的级次排序
        run(CALL + "saveConfigTree [[{\"number\":\"c_g2\",\"name\":\"下级\",\"parent.number\":\"c_g1\"}]]");
        // The child's order field is the parent's with .01 appended, for example X becomes X.01
        // for c_g2 under c_g1.
        assertEquals(sqlValue("SELECT FORDERFIELD FROM t_ricc_configtree WHERE FNUMBER = 'c_g1'") + ".01",
                sqlValue("SELECT FORDERFIELD FROM t_ricc_configtree WHERE FNUMBER = 'c_g2'"));

        String out = run(CALL + "saveConfigItem [[{\"number\":\"c_bos_user\",\"name\":\"人员\",\"group.number\":\"c_g1\","
                + "\"page.number\":\"bos_user\",\"supportaddtopacket\":true,\"importtype\":\"json\"}]]");
        assertTrue(out, out.contains("RESULT {\"success\":true}"));
        // page.number bos_user is stored in FPAGE as 3004, and importtype is kept as given.
        assertEquals("json", sqlValue("SELECT FIMPORTTYPE FROM t_ricc_configitems WHERE FNUMBER = 'c_bos_user' AND FPAGE = 3004"));
        out = run(CALL + "saveConfigItem [[{\"number\":\"c_bos_org\",\"name\":\"组织\",\"group.number\":\"nogroup\",\"page.number\":\"bos_org\"}]]");
        assertTrue(out, out.contains("分组编码：nogroup在当前环境未找到"));

        // Only c_bos_user was saved, since c_bos_org failed, so this single FID is that item's.
        Object id = sqlValue("SELECT FID FROM t_ricc_configitems");
        assertTrue(run(CALL + "delConfigItems [[" + id + "]]").contains("\"successPkIds\":[" + id + "]"));
        // An id with no record comes back as notExistRecords inside the result.
        assertTrue(run(CALL + "delConfigItems [[1]]").contains("\"errorCode\":\"notExistRecords\""));
    }

    @Test
    public void parametersAndAdministrator() {
        assertTrue(run("call sys ricc RiccSysCheckService WhetherToSetParameters []").contains("RESULT false"));
        presetParamsAndGroups();
        assertTrue(run("call sys ricc RiccSysCheckService WhetherToSetParameters []").contains("RESULT true"));
        assertTrue(run("call sys ricc RiccSysCheckService isAdministrator []").contains("RESULT true"));
        // user01 switches the session user, and the administrator check then answers false.
        assertTrue(run("user user01", "call sys ricc RiccSysCheckService isAdministrator []").contains("RESULT false"));
    }
}
