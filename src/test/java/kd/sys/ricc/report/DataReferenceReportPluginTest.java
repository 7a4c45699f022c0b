/*
 * Checks the data reference report in its two query modes. With no base data type chosen, refresh
 * only shows a tip. With ricc_configtree chosen and a row selected, it lists the rows that
 * reference that row. Query type 2 lists the entities that depend on a base data type.
 */
package kd.sys.ricc.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 数据引用查询：引用所选数据的数据，引用基础资料类型的实体
 */
public class DataReferenceReportPluginTest extends ShellTestCase {

    @Test
    public void listsReferencesAndDependentEntities() {
        // Group 13 has parent 11, so once row 0 (id 11) is selected, 13 must show up as the row
        // that references it.
        run("sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C')");
        String out = run("open ricc_datareference", "op refresh");
        assertTrue(out, out.contains("TIP: 请选择基础资料类型"));

        // The F7 picks the base data type. The referenced data dialog then picks its first row,
        // and the OK click hands that row to the report before refresh.
        out = run("f7 basedatatype ricc_configtree", "click referenceddata", "select 0", "click btnok", "op refresh");
        assertTrue(out, out.contains("REPORT id | referencednumber | referencedname | datatype | referenceid | referencenumber | referencename"));
        assertTrue(out, out.contains("[0] 11 | ricc | 实施配置中心 | ricc_configtree | 13 | c_sub |"));

        // Query type 2 switches the report to dependent entities, and bos_user is expected to list
        // ricc_datacompare_rpt.
        out = run("set querytype 2", "f7 basedatatype bos_user", "op refresh");
        assertTrue(out, out.contains("REPORT basetype | dependency") && out.contains("bos_user | ricc_datacompare_rpt"));
    }
}
