/*
 * Syncs a metadata sub-packet made from app node 9201 and checks that its form metadata is
 * deployed again. It first renames the business cloud so the lookup by the packet's cloud number
 * fails and is logged. It then restores the cloud and checks that the form version is reset.
 */
package kd.sys.ricc.business.datapacket.core.impl.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 同步元数据子传输包，部署其中的表单元数据；目标环境没有该业务云时记录失败
 */
public class MetaDataDeployImplTest extends ShellTestCase {

    @Test
    public void syncPutsTheFormBack() {
        presetMetadataApp();
        // The cloud is renamed only after audit, so the packet still carries the old cloud number
        // DEMO.
        run("open ricc_metadata_export", "tick treeviewap 9201", "click btn_addnode", "item metaconfirm", "op ok",
                "open ricc_datapacket list", "select 0", "op submit", "op audit",
                "sql UPDATE t_meta_bizcloud SET FNUMBER = 'OTHER' WHERE FID = 9101", "op sync", "click btnsyn", "wait", "close", "close");
        assertTrue(sqlValue("SELECT FSYNLOG_TAG FROM t_ricc_log_synlogentry").toString().startsWith("元数据传输包异常，通过云编码：DEMO 无法获取"));

        // The version is set to 2 so that reading 1 afterwards shows the deploy overwrote the
        // form.
        run("sql UPDATE t_meta_bizcloud SET FNUMBER = 'DEMO' WHERE FID = 9101", "sql UPDATE t_meta_formdesign SET FVERSION = '2' WHERE FID = 9401",
                "op sync", "click btnsyn", "wait");
        assertEquals("1", sqlValue("SELECT FVERSION FROM t_meta_formdesign WHERE FID = 9401"));
        assertEquals("1", sqlValue("SELECT FENTRYSYNCSTATE FROM t_ricc_subdatapacket"));
    }
}
