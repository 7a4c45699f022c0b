/*
 * Opens the repository-publish view for a manually created metadata packet and checks its commit
 * id, detail and expanded app tree. The same operation is refused for a packet of another type.
 */
package kd.sys.ricc.formplugin.bccenter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 手工新增的元数据传输包的代码仓发布结果
 */
public class CloudManageFormPluginTest extends ShellTestCase {

    @Test
    public void showsTheCommitOfAMetadataPacketOnly() {
        presetMetadataApp();
        // Packet 71 has type 2, source 0 and stored commit data, including a tree JSON; packet 72
        // has type 1.
        run("sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FPACKETTYPE, FDATASOURCE, FENABLE, FCOMMITSTATUS, FCOMMITID, "
                + "FCOMMITDETAIL_TAG, FCOMMITTREE_TAG) VALUES (71, 'P71', '元数据包', 'A', '2', '0', '1', '1', 'c0mmit', 'demo_bill.dym', "
                + "'[{\"id\":\"9201\",\"parentid\":\"rootnode\",\"text\":\"演示应用\"}]')",
                "sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FPACKETTYPE, FDATASOURCE, FENABLE) VALUES (72, 'P72', '数据包', 'A', '1', '0', '1')");
        String out = run("open ricc_datapacket list", "select 0", "op publictransfer", "expand treeviewap1 9201", "show");
        assertTrue(out, out.contains("WIZARD wizardap {\"currentStep\":1,\"currentStatus\":\"finish\"}")
                && out.contains("number=P71 commitid=c0mmit commitstatus=1 commitdetail=demo_bill.dym") && out.contains("9201 演示应用")
                && out.contains("9301#secpage 演示分组"));
        // Row 1 is the non-metadata packet, so the operation is refused.
        out = run("close", "select 1", "op publictransfer");
        assertTrue(out, out.contains("TIP: 仅传输包类型为元数据类型且手工新增的传输包允许操作。"));
    }
}
