/*
 * Downloads an audited packet: the output carries "DOWNLOAD" followed by a temp-cache key, and the
 * cached zip is opened with zip4j using the packet password. It checks the entries and the hash
 * recorded for the sub-packet file, the download counter and the download log. It also checks that
 * a packet with no sub-packets is refused.
 */
package kd.sys.ricc.business.datapacket.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.sys.ricc.ShellTestCase;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

/**
 * 已审核的传输包下载为以传输包密钥加密的zip，记录下载次数和下载日志
 */
public class DataPacketDownLoaderTest extends ShellTestCase {

    @Test
    public void auditedPacketDownloadsAsEncryptedZip() throws Exception {
        presetPacketItem();
        run("open ricc_configitems list", "select 0", "item data_config", "select 0 1", "item addpacket", "op ok", "close", "close");
        String out = run("open ricc_datapacket list", "select 0", "op submit", "op audit", "op download");
        // Captures the first run of non-space characters after "DOWNLOAD ", which is the temp-file
        // cache key.
        Matcher url = Pattern.compile("DOWNLOAD (\\S+)").matcher(out);
        assertTrue(out, url.find());

        Map<String, byte[]> files = new HashMap<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
             ZipInputStream zip = new ZipInputStream(in, "secret01".toCharArray())) {
            // getNextEntry returns null after the last entry; IOUtils reads the current entry to
            // its end before moving on.
            for (LocalFileHeader entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getFileName(), IOUtils.toByteArray(zip));
            }
        }
        assertTrue(files.keySet().toString(), files.containsKey("ricc_configitems.json") && files.containsKey("ricc_configtree.json"));
        JSONObject packet = JSON.parseObject(new String(files.get("ricc_datapacket.json"), StandardCharsets.UTF_8));
        String subFile = packet.getJSONArray("subdatapacket").getJSONObject(0).getString("filename");
        // ricc_datapacket.json maps each sub-packet file name to the SHA-256 hex digest of that
        // entry's bytes.
        assertEquals(DigestUtils.sha256Hex(files.get(subFile)), packet.getString(subFile));
        assertEquals(1, ((Number) sqlValue("SELECT FDLTRCOUNT FROM t_ricc_datapacket")).intValue());
        // Operation type 7 and state 1 are followed by the message.
        assertEquals("71下载成功。", sqlValue("SELECT CONCAT(FOPTYPE, FSTATE, FMESSAGE) FROM t_ricc_log WHERE FOPTYPE = '7'"));

        // Packet 42 is inserted directly, with no sub-packet rows; the refresh lets the list show
        // it.
        run("sql INSERT INTO t_ricc_datapacket (FID, FNUMBER, FNAME, FSTATUS, FENABLE, FDATASOURCE, FCREATETIME) "
                + "VALUES (42, 'PK_EMPTY', '空包', 'C', '1', '0', '2020-01-01 00:00:00')", "op refresh");
        out = run("select 1", "op download");
        assertTrue(out, out.contains("ERROR: 下载失败，传输包: 空包 不存在子传输包！"));
    }
}
