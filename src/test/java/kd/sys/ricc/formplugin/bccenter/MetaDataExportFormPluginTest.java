/*
 * Packs the ticked app's metadata into a metadata packet and can commit it to a Git repository.
 * The first test checks packet type 2, the zip sub-packet name and the metadata numbers. The
 * second test builds a local remote with JGit, pushes through the form, and reads the pushed
 * commit back.
 */
package kd.sys.ricc.formplugin.bccenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Test;

import kd.sys.ricc.ShellTestCase;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;

/**
 * 勾选的应用元数据打包到元数据传输包，可提交到代码仓
 */
public class MetaDataExportFormPluginTest extends ShellTestCase {

    @Test
    public void theTickedAppGoesIntoAMetadataPacket() {
        presetMetadataApp();
        // Nothing is ticked, so no packet is built.
        assertTrue(run("open ricc_metadata_export", "click btn_addnode").contains("TIP: 请选择需要制作的元数据。"));
        String out = run("tick treeviewap 9201", "click btn_addnode", "item metaconfirm", "op ok");
        assertTrue(out, out.contains("SUCCESS: 添加到传输包成功。"));
        assertEquals("2", sqlValue("SELECT FPACKETTYPE FROM t_ricc_datapacket"));
        // The file name is the form key plus a numeric part plus .zip.
        assertTrue(sqlValue("SELECT FFILENAME FROM t_ricc_subdatapacket").toString().matches("ricc_metadata_export_\\d+\\.zip"));
        long packetId = ((Number) sqlValue("SELECT FID FROM t_ricc_datapacket")).longValue();
        // The packet holds the single form demo_bill.
        assertEquals(Collections.singletonList("demo_bill"), DataPacketHelper.getMetaNumbers(Collections.singletonList(packetId)));
    }

    /** 未勾选“是否推送”时，打包并提交也推送到代码仓 */
    @Test
    public void commitPushesTheAppToTheRepository() throws Exception {
        presetMetadataApp();
        // A work repo with one commit is cloned bare as the remote, because Git by default refuses
        // pushes to a branch checked out in a non-bare repo.
        File dir = Files.createTempDirectory("ricc-git").toFile();
        try (Git work = Git.init().setDirectory(new File(dir, "work")).setInitialBranch("main").call()) {
            Files.write(new File(dir, "work/README.md").toPath(), "元数据".getBytes(StandardCharsets.UTF_8));
            work.add().addFilepattern("README.md").call();
            work.commit().setMessage("init").setAuthor("t", "t").call();
        }
        File remote = new File(dir, "remote.git");
        Git.cloneRepository().setBare(true).setURI(new File(dir, "work").toURI().toString()).setDirectory(remote).call().close();

        // The bare temp directory is not a repository, so the address check fails.
        run("open ricc_metadata_export", "click switch", "set username u1", "set passgit p1", "set giturl " + dir);
        assertTrue(run("click giturl").contains("TIP: Git远程地址不正确。"));
        run("set giturl " + remote, "click giturl", "click btnok", "tick treeviewap 9201", "click btn_addnode", "item commitmeta");
        String out = run("confirm yes");
        assertTrue(out, out.contains("SUCCESS: 打包并提交代码仓成功，构建传输包编码为DATAPACKET-000001"));
        try (Git git = Git.open(remote)) {
            RevCommit last = git.log().call().iterator().next();
            // The commit message stored on the packet equals the message of the remote's newest
            // commit.
            assertEquals(sqlValue("SELECT FCOMMITID FROM t_ricc_datapacket"), last.getFullMessage());
            // The form lands under the app's metadata path in the pushed tree.
            assertNotNull(TreeWalk.forPath(git.getRepository(), "datamodel/demo/1.5/main/demo_app/metadata/demo_bill.dym", last.getTree()));
        }
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }
}
