/*
 * Compares local form metadata with a started target environment and drives the compare form
 * through its operations: marking the forms that differ, generating a change confirmation bill
 * from the operation and version logs, listing and diffing logged versions, and adding compared
 * forms to a metadata packet. presetCompare builds the shared fixture, and each test starts its
 * target on its own port. The logcenter field decides whose logs are read, and one test points it
 * at the target.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;

/**
 * 元数据与目标环境对比，生成变更确认单，变更日志及两个版本的差异，打包对比的元数据；日志环境为目标环境
 */
public class MetaDataComparePluginTest extends ShellTestCase {

    /**
     * Shell sql prefixes for form rows, operation logs and version logs; callers append the VALUES
     * tuples.
     */
    private static final String FORMS = "sql INSERT INTO t_meta_formdesign (FID, FNUMBER, FNAME, FMODELTYPE, FBIZAPPID, FISV, FVERSION) VALUES ";
    private static final String OPERATE = "sql INSERT INTO t_log_metaoperate (FID, FISV, FTYPE, FOPERATOR, FOPERATETIME, FVERSION, FCONTENT) VALUES ";
    private static final String VERSION = "sql INSERT INTO t_log_metaversion (FID, FMETAID, FMETAVER, FDATA, FBIZAPPID, FMETANUMBER, FTYPE) VALUES ";

    /** demo_bill 的设计器元数据：字段 f1 的长度，第二个字段 */
    private static String xml(int length, String second) {
        // Returns a quoted SQL literal ready for a VALUES tuple; xml(50, "f2") gives f1 a
        // MaxLength of 50 followed by a second field f2.
        return "'<FormMetadata><Id>9401</Id><Key>demo_bill</Key><Name>演示单据</Name><Items><TextField><Key>f1</Key><Name>字段一</Name>"
                + "<MaxLength>" + length + "</MaxLength></TextField><TextField><Key>" + second + "</Key></TextField></Items></FormMetadata>'";
    }

    /** 目标环境 demo_bill 1版、demo_same；本环境 demo_bill 3版（日志 1–3 版，content 为 c1–c3）、demo_same、demo_new，默认目标数据中心 41 */
    private void presetCompare(int port, String... targetLogs) throws Exception {
        // Slot 0 holds the target's form rows, and the caller's extra statements follow from slot
        // 1.
        String[] target = new String[targetLogs.length + 1];
        target[0] = FORMS + "(9401, 'demo_bill', '演示单据', 'BillFormModel', '9201', 'kdtest', '1'), (9402, 'demo_same', '相同单据', 'BillFormModel', '9201', 'kdtest', '1')";
        System.arraycopy(targetLogs, 0, target, 1, targetLogs.length);
        startTarget(port, target);
        presetMetadataApp();
        // Locally demo_bill is raised to version 3 while the target keeps 1, demo_same matches,
        // demo_new exists only here, and data centre 42 points at a port with no target. The three
        // version logs hold f1 lengths 50, 100 and 100 with second fields f2, f2 and f3.
        run("sql UPDATE t_meta_formdesign SET FVERSION = '3' WHERE FID = 9401",
                FORMS + "(9402, 'demo_same', '相同单据', 'BillFormModel', '9201', 'kdtest', '1'), (9403, 'demo_new', '新单据', 'BillFormModel', '9201', 'kdtest', '1')",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE, FISDEFAULT) VALUES "
                        + "(41, 'tgt', '目标', 'http://127.0.0.1:" + port + "', 's', 'C', '1', '1'), (42, 'down', '停机', 'http://127.0.0.1:18699', 's', 'C', '1', '0')",
                OPERATE + "(51, 'kdtest', 'publish', 1, '2024-01-01', '1', 'c1'), (52, 'kdtest', 'publish', 1, '2024-01-02', '2', 'c2'), "
                        + "(53, 'kdtest', 'publish', 1, '2024-01-03', '3', 'c3')",
                VERSION + "(51, '9401', '1', " + xml(50, "f2") + ", '9201', 'demo_bill', 'form'), (52, '9401', '2', " + xml(100, "f2")
                        + ", '9201', 'demo_bill', 'form'), (53, '9401', '3', " + xml(100, "f3") + ", '9201', 'demo_bill', 'form')",
                "open ricc_metadatacompare", "set targetdatacenteruser administrator");
    }

    @Test
    public void compareMarksTheFormsThatDiffer() throws Exception {
        presetCompare(18611);
        String out = run("set bizobjects 9401,9402,9403", "op compare", "show");
        // demo_bill differs only in version, 3 against 1, so only the two version cells are
        // coloured.
        assertTrue(out, out.contains("number=demo_bill name=演示单据 srcid=9401 srcnumber=demo_bill srcname=演示单据 srcisv=kdtest srcversion=3 tarid=9401 "
                + "tarnumber=demo_bill tarname=演示单据 tarisv=kdtest tarversion=1 hasdiff=1 COLORS {tarversion=red, srcversion=red}"));
        assertTrue(out, out.contains("tarversion=1\n") && out.contains("srcversion=1 hasdiff=1 COLORS {srcid=red, srcnumber=red, srcname=red"));
        // After a plain compare the pack control stays disabled and no generate control is shown.
        assertTrue(out, out.contains("DISABLED pack") && !out.contains("generate"));

        out = run("set targetdatacenter 42", "op compare");
        assertTrue(out, out.contains("ERROR: 访问目标环境失败，错误信息“连接目标环境失败，地址：http://127.0.0.1:18699/api/getAppToken.do"));
    }

    @Test
    public void generateMakesAConfirmBillOfTheLoggedChanges() throws Exception {
        presetCompare(18612);
        run("set bizobjects 9401,9402,9403", "op compare");
        // Rows follow the bizobjects order: row 1 is demo_same with no difference, and row 2 is
        // demo_new, whose number has no logs.
        assertTrue(run("select metadatacompareentry 1", "op generate").contains("TIP: 仅有差异的数据可生成变更确认单"));
        assertTrue(run("select metadatacompareentry 2", "op generate").contains("ERROR: 日志环境中未查询到相关元数据变更日志"));
        String out = run("select metadatacompareentry 0", "op generate", "show");
        assertTrue(out, out.contains("SUCCESS: 元数据变更单【META_CONFIRM-000001】生成成功"));
        assertTrue(out, out.contains("entryentity[0] id=") && out.contains("hasdiff=true entryconfirmstatus=0 srcid=9401"));
        // Logs are listed newest first: c3, c2, c1.
        assertTrue(out, out.indexOf("content=c3") < out.indexOf("content=c2") && out.indexOf("content=c2") < out.indexOf("content=c1"));
        // Each detail keeps the logged XML, and the app is shown by number, demo_app, not by the
        // stored id 9201.
        assertTrue(out, out.contains("data=demo_bill data_tag=<FormMetadata>") && out.contains("bizappid=demo_app metaver=1 confirmstatus=0"));
    }

    /** 日志环境为目标环境时读取目标环境的日志 */
    @Test
    public void generateReadsTheLogsOfTheLogCentre() throws Exception {
        // The target gets its own version 2 log with content remote.
        presetCompare(18613, OPERATE + "(61, 'kdtest', 'publish', 1, '2024-02-01', '2', 'remote')",
                VERSION + "(61, '9401', '2', " + xml(80, "f2") + ", '9201', 'demo_bill', 'form')");
        String out = run("set bizobjects 9401", "set logcenter 41", "op compare", "op generate", "show");
        // With logcenter 41 the bill takes the target's log, so the local c2 is absent.
        assertTrue(out, out.contains("content=remote") && !out.contains("content=c2"));
    }

    @Test
    public void logsBetweenTheVersionsAndTheirDiff() throws Exception {
        presetCompare(18614);
        run("set bizobjects 9401", "op compare");
        String out = run("select metadatacompareentry 0", "op detail", "show");
        assertTrue(out, out.contains("entryentity[2]") && out.contains("content=c3") && out.contains("metaver=1"));
        assertTrue(run("select entryentity 0", "op compare").contains("TIP: 请选择两行数据进行对比"));
        // With logs newest first, rows 0 and 2 are versions 3 and 1: MaxLength went from 50 to
        // 100, f3 exists only in version 3 and f2 only in version 1, and each kind of change has
        // its own colour.
        out = run("select entryentity 0 2", "op compare", "show");
        assertTrue(out, out.contains("FormMetadata/Items[1]/TextField[f3] TextField"));
        assertTrue(out, out.contains("elementname=TextField 字段一 propertyname=MaxLength current=100 target=50 COLORS {elementname=#FF991C}"));
        assertTrue(out, out.contains("elementname=TextField f3 COLORS {elementname=#1BA854}") && out.contains("elementname=TextField f2 COLORS {elementname=#FB2323}"));

        // comparedetail from the compare grid diffs the local version against the target's version
        // 1, giving the same MaxLength change.
        out = run("close", "close", "select metadatacompareentry 0", "op comparedetail", "show");
        assertTrue(out, out.contains("propertyname=MaxLength current=100 target=50"));
        // 日志中只有源版本：直接以文本比对，地址中为表单的文件
        out = run("close", "sql DELETE FROM t_log_metaversion WHERE FID = 51", "op comparedetail");
        assertTrue(out, out.contains("IFRAME iframeap devtools/built-compare/gitResolve.html?") && out.contains("&filepath#/demo_bill$$0$$3&"));
    }

    @Test
    public void packAddsTheComparedFormsToAMetadataPacket() throws Exception {
        presetCompare(18615);
        run("set bizobjects 9401,9403", "op compare");
        // Setting compareisv enables the pack control.
        String out = run("set compareisv true", "show");
        assertTrue(out, !out.contains("DISABLED"));
        out = run("op pack", "confirm yes", "op ok");
        assertTrue(out, out.contains("SUCCESS: 添加到传输包成功。"));
        // Packet type 2 picks out the packet created by pack.
        long packetId = ((Number) sqlValue("SELECT FID FROM t_ricc_datapacket WHERE FPACKETTYPE = '2'")).longValue();
        // Both compared forms end up in the packet.
        assertEquals(Arrays.asList("demo_bill", "demo_new"), DataPacketHelper.getMetaNumbers(Collections.singletonList(packetId)));

        // 传输包列表的对比：对比包中的元数据
        out = run("open ricc_datapacket list", "select 0", "op compare", "show");
        // Comparing from the packet list uses the packet's metadata as the source, marked
        // datatype=package.
        assertTrue(out, out.contains("datatype=package") && out.contains("srcnumber=demo_new") && out.contains("tarversion=1 hasdiff=1"));
    }
}
