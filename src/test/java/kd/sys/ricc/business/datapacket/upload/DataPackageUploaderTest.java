/*
 * Moves a downloaded packet into a fresh environment that shares the file directory and packet
 * secret, then checks that the configuration item and its two-level group arrive. It also checks
 * two refusals: an audited packet with the same number, and a mismatched secret. A final sync
 * checks that the data lands with its source IDs. The zip is copied out of the temp cache before
 * Host.reset, so it can still be attached afterwards.
 */
package kd.sys.ricc.business.datapacket.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.Host;
import kd.sys.ricc.ShellTestCase;

/**
 * 配置环境下载的传输包上传到另一个环境（同一传输包密钥）：携带配置项和分组，密钥不同或已审核的同编码传输包时拒绝
 */
public class DataPackageUploaderTest extends ShellTestCase {

    @Test
    public void downloadedPacketUploadsIntoAnotherEnvironment() throws Exception {
        presetPacketItem();
        // 配置项放在两级非预置分组下
        run("call sys ricc ConfigItemService saveConfigTree [[{\"number\":\"c_root7\",\"name\":\"根\"}]]",
                "call sys ricc ConfigItemService saveConfigTree [[{\"number\":\"c_child7\",\"name\":\"子\",\"parent.number\":\"c_root7\"}]]",
                "sql UPDATE t_ricc_configitems SET FGROUPID = (SELECT FID FROM t_ricc_configtree WHERE FNUMBER = 'c_child7') WHERE FID = 21");
        // The child group's ID is read before the reset, because the upload must keep the source
        // IDs and the parent check needs the same ID.
        Object childId = sqlValue("SELECT FID FROM t_ricc_configtree WHERE FNUMBER = 'c_child7'");
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close");
        Matcher url = Pattern.compile("DOWNLOAD (\\S+)").matcher(run("open ricc_datapacket list", "select 0", "op submit", "op audit", "op download"));
        assertTrue(url.find());
        // deleteOnExit removes the copy when the JVM exits.
        File zip = File.createTempFile("packet", ".zip");
        zip.deleteOnExit();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1))) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // 目标环境：新的数据库，同一文件目录，同一传输包密钥，没有配置项和分组
        Host.reset();
        // The target gets the same packet secret and an environment entry that allows uploads.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FPACKETSECRET) VALUES (1367275628033736704, 'DEV', 'secret01')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCANUPLOADPACKET) VALUES (1, 1367275628033736704, 1, 'DEV', '1')");
        // The path is quoted so that spaces in the temp directory do not split the command.
        String attach = "attach attachmentpanelap \"" + zip.getPath() + "\"";
        String out = run("open ricc_datapacket list", "op upload", attach, "click btnok", "show");
        // datasource=1 marks an uploaded packet; packets created in place in the other tests carry
        // '0'.
        assertTrue(out, out.contains("SUCCESS: 导入成功") && out.contains("LIST ricc_datapacket (1 rows)") && out.contains("datasource=1"));
        assertEquals("c_dest", sqlValue("SELECT FNUMBER FROM t_ricc_configitems"));
        // The child still points to c_root7 through the preserved parent ID.
        assertEquals("c_root7", sqlValue("SELECT p.FNUMBER FROM t_ricc_configtree c JOIN t_ricc_configtree p ON c.FPARENTID = p.FID WHERE c.FID = " + childId));
        // Operation type 6, state 1 and the message.
        assertEquals("61上传成功。", sqlValue("SELECT CONCAT(FOPTYPE, FSTATE, FMESSAGE) FROM t_ricc_log"));

        // The same zip is attached again; the packet it created is audited, so the upload is
        // refused.
        out = run("op upload", attach, "click btnok");
        assertTrue(out, out.contains("目标环境已经存在已审核的相同编码的传输包，不允许修改。"));
        // Changing the secret while the upload form is still open makes the next btnok fail
        // decryption.
        out = run("sql UPDATE T_RICC_INITCONFIG SET FPACKETSECRET = 'other'", "click btnok");
        assertTrue(out, out.contains("传输包加密密钥不正确，请确保配置环境和目标环境的传输包加密密钥一致"));

        // 上传的传输包同步后，数据以源环境的内码出现在目标环境
        run("close", "select 0", "op sync", "click btnsyn", "wait");
        // Destination accounts 31 and 32 appear under the source IDs.
        assertEquals(2L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_destaccount WHERE FID IN (31, 32)")).longValue());
    }
}
