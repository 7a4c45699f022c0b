/*
 * Saves, disables and deletes a controlled configuration item through the form, checking the
 * controlled list and the permission rows written for two preset business roles, and calls two
 * permission-service methods. The second test deletes all business roles first and expects the
 * save to fail with nothing written. count wraps a COUNT(*) query, so its argument may carry a
 * WHERE clause.
 */
package kd.sys.ricc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 保存、删除、禁用配置项时维护受控清单和禁用新增、禁用修改业务角色；权限微服务
 */
public class ImplProjectGuideOpTest extends ShellTestCase {

    private long count(String table) {
        return ((Number) sqlValue("SELECT COUNT(*) FROM " + table)).longValue();
    }

    @Test
    public void controlledItemKeepsTheListAndBothRoles() {
        presetParamsAndGroups();
        // Page 3002 is stored in the controlled list as ricc_destaccount under app 2001.
        run("open ricc_configitems", "f7 group 13", "set page 3002", "set controlled true", "op save");
        assertEquals("ricc_destaccount", sqlValue("SELECT FPAGE FROM t_ricc_appcontrolledlist WHERE FAPP = '2001'"));
        // Each of the two roles gets one disabled-permission row for entity type 3002, each with
        // its own permission item.
        assertEquals("47156aff000000ac", sqlValue("SELECT FPERMITEM FROM t_perm_bizroledisperm WHERE FID = 1407814994422136832 AND FENTITYTYPE = '3002'"));
        assertEquals("4715a0df000000ac", sqlValue("SELECT FPERMITEM FROM t_perm_bizroledisperm WHERE FID = 1407809474541912064 AND FENTITYTYPE = '3002'"));
        String out = run("call sys ricc PermissionService getImpleConfigBlack []");
        assertTrue(out, out.contains("RESULT {\"2001\":{\"ricc_destaccount\":[\"47150e89000000ac\""));

        // Unchecking controlled and saving removes the role rows; disabling a controlled item
        // removes them too.
        run("set controlled false", "op save");
        assertEquals(0L, count("t_perm_bizroledisperm"));
        run("set controlled true", "op save", "op disable");
        assertEquals(0L, count("t_perm_bizroledisperm"));
        // Deleting the item removes its controlled-list row.
        run("op delete");
        assertEquals(0L, count("t_ricc_appcontrolledlist"));

        out = run("call sys ricc PermissionService addUserToForbidRole [\"user01\"]");
        assertTrue(out, out.contains("RESULT \"已将用户“user01”加入禁用新增、禁用修改业务角色。\""));
        // Two user-role rows for user id 2 show user01 was added to both roles.
        assertEquals(2L, count("t_perm_userbizrole WHERE FUSERID = 2"));
    }

    @Test
    public void withoutThePresetRolesNothingIsSaved() {
        presetParamsAndGroups();
        // Without the preset roles, the role update fails and the whole save is rolled back.
        run("sql DELETE FROM t_perm_bizrole");
        String out = run("open ricc_configitems", "f7 group 13", "set page 3004", "set controlled true", "op save");
        assertTrue(out, out.contains("OP save: failed") && out.contains("实施配置中心配置项加入禁用新增和禁用修改业务角色失败"));
        // ricc_metadata_export is left out of the count, so zero means the new item was not saved.
        assertEquals(0L, count("t_ricc_configitems WHERE FNUMBER <> 'ricc_metadata_export'"));
        assertEquals(0L, count("t_ricc_appcontrolledlist"));
    }
}
