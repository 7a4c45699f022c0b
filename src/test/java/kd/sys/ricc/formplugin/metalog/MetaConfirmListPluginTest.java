/*
 * Seeds one confirmation bill, one entry and two detail versions of demo_bill by SQL, then
 * compares the versions and confirms and cancels details from the detail list, reading entry and
 * header statuses after each step. The second test opens a metadata compare from the bill list's
 * new_add and expects the default data centre filled in.
 */
package kd.sys.ricc.formplugin.metalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 确认、取消确认变更记录，分录与单据的确认状态随之汇总；从确认单列表新建元数据对比
 */
public class MetaConfirmListPluginTest extends ShellTestCase {

    /**
     * Concatenates entry and header status; with one entry, 00 means neither is confirmed and 11
     * both are.
     */
    private static final String ROLL_UP = "SELECT CONCAT(e.FENTRYCONFIRMSTATUS, h.FHEADERCONFIRMSTATUS) FROM t_ricc_meta_confirmentry e "
            + "JOIN t_ricc_meta_confirm h ON h.FID = e.FID";

    @Test
    public void confirmRollsUpToTheEntryAndTheBill() {
        run("sql INSERT INTO t_ricc_meta_confirm (FID, FBILLNO, FHEADERCONFIRMSTATUS) VALUES (71, 'MC-1', '0')",
                "sql INSERT INTO t_ricc_meta_confirmentry (FENTRYID, FID, FSEQ, FENTRYCONFIRMSTATUS, FSRCNUMBER) VALUES (72, 71, 1, '0', 'demo_bill')",
                "sql INSERT INTO t_ricc_meta_confirmdetail (FDETAILID, FENTRYID, FSEQ, FMETANUMBER, FMETAVER, FOPERATETIME, FDATA_TAG, FBIZAPPIDID, FCONFIRMSTATUS) VALUES "
                        + "(73, 72, 1, 'demo_bill', '1', '2024-01-01', '<Form><Items><Field><Key>f1</Key></Field></Items></Form>', 2001, '0'), "
                        + "(74, 72, 2, 'demo_bill', '2', '2024-01-02', '<Form><Items><Field><Key>f2</Key></Field></Items></Form>', 2001, '0')");
        String out = run("open ricc_meta_confirm_detail list", "select 0", "op compare");
        // One selected row is not enough for compare.
        assertTrue(out, out.contains("TIP: 请选择两行数据进行对比"));
        out = run("select 0 1", "op compare", "show", "close");
        // The older version, 1, is the old side, and f2, which only version 2 has, is coloured.
        assertTrue(out, out.contains("\"oldCommitId\":\"1\"") && out.contains("elementname=Field f2 COLORS {elementname=#1BA854}"));

        out = run("select 0", "op confirm", "show");
        assertTrue(out, out.contains("metaver=2 operatetime=2024-01-02 00:00:00 data_tag=<Form><Items><Field><Key>f2</Key></Field></Items></Form> bizappid=ricc "
                + "confirmstatus=1 confirmuser=administrator confirmdate="));
        // With one of two details confirmed, entry and bill stay at 0.
        assertEquals("00", sqlValue(ROLL_UP));
        run("select 1", "op confirm");
        assertEquals("11", sqlValue(ROLL_UP));
        run("op cancel");
        assertEquals("00", sqlValue(ROLL_UP));
        // Only the cancelled detail is back at 0 with user 0 and no date; the detail confirmed
        // first keeps its user and date, so it is not counted.
        assertEquals("0|1", sqlValue("SELECT CONCAT(FCONFIRMSTATUS, '|', COUNT(*)) FROM t_ricc_meta_confirmdetail WHERE FCONFIRMUSERID = 0 AND FCONFIRMDATE IS NULL "
                + "GROUP BY FCONFIRMSTATUS"));
    }

    @Test
    public void newAddOpensACompareWithTheDefaultTarget() {
        run("sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE, FISDEFAULT) VALUES "
                + "(41, 'tgt', '目标', 'http://127.0.0.1:18616', 's', 'C', '1', '1')");
        String out = run("open ricc_meta_confirm list", "op new_add", "show");
        assertTrue(out, out.contains("OPEN ricc_metadatacompare") && out.contains("FORM ricc_metadatacompare id=0 targetdatacenter=tgt"));
    }
}
