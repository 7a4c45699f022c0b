/*
 * Fires the root-organization change event with JSON payloads, then reads the organization ids on
 * preset roles and assistant data through one aggregate query. An empty unsynced list leaves
 * everything at 100000. An unsynced view moves the rows to the new roots, and the upgrade service
 * puts them back.
 */
package kd.sys.ricc.mservice.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 根组织变更事件把预置角色的组织、预置辅助资料的创建组织改为新的根组织；升级服务改回当前根组织
 */
public class RiccUpdateWithOrgChangeEventPluginTest extends ShellTestCase {

    /**
     * %s is filled with the body of the unsynviews array; view 15 in synviews always names 200000.
     */
    private static final String EVENT = "event kd.sys.ricc.mservice.event.RiccUpdateWithOrgChangeEventPlugin "
            + "{\"base_orgchange_resetroot\": {\"synviews\": [{\"viewid\": 15, \"newrootid\": 200000}], \"unsynviews\": [%s]}}";

    /**
     * Distinct ids from role organizations, assistant data and its entries, joined in ascending
     * order, so three sources give three values.
     */
    private static final String ORGS = "SELECT LISTAGG(FORGID, ',') WITHIN GROUP (ORDER BY FORGID) FROM (SELECT DISTINCT FORGID FROM t_perm_bizroleorg "
            + "UNION ALL SELECT DISTINCT FCREATEORGID FROM t_bas_assistantdata UNION ALL SELECT DISTINCT FCREATEORGID FROM t_bas_assistantdataentry)";

    @Test
    public void presetRolesAndAssistantDataFollowTheRootOrg() {
        run("sql INSERT INTO t_org_org (FID, FNUMBER, FNAME) VALUES (200000, 'r2', '根组织2'), (300000, 'r3', '根组织3')");
        // With unsynviews empty, nothing changes.
        run(String.format(EVENT, ""));
        assertEquals("100000,100000,100000", sqlValue(ORGS));
        run(String.format(EVENT, "{\"viewid\": 16, \"newrootid\": 300000}"));
        // The values are sorted, so one source now holds 200000 and the other two hold 300000;
        // four role-organization rows carry 200000.
        assertEquals("200000,300000,300000", sqlValue(ORGS));
        assertEquals(4L, sqlValue("SELECT COUNT(*) FROM t_perm_bizroleorg WHERE FORGID = 200000"));
        run("upgrade kd.sys.ricc.mservice.impl.RiccUpdateWithOrgChangeServiceImpl");
        assertEquals("100000,100000,100000", sqlValue(ORGS));
    }
}
