/*
 * Saves configuration groups through the form and checks when the c_ prefix rule applies. A plain
 * number fails, while a c_ number, a preset node or the ignorenumbeginwithc option lets the save
 * through.
 */
package kd.sys.ricc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 配置项分组保存，非预置数据编码需以 c_ 开头
 */
public class ConfigItemOrTreeSaveOpTest extends ShellTestCase {

    @Test
    public void nonPresetNodeNeedsCPrefix() {
        String out = run("open ricc_configtree", "set number grp01", "set name 分组一", "op save");
        assertTrue(out, out.contains("保存失败，非预置数据编码需以“c_”开头"));
        assertEquals(0L, ((Number) sqlValue("SELECT COUNT(*) FROM t_ricc_configtree")).longValue());

        // The form stays open after the failed save, so changing only the number is enough to
        // save.
        out = run("set number c_grp01", "op save");
        assertTrue(out, out.contains("OP save: success"));
        // A group saved through the form is stored with status C.
        assertEquals("C", sqlValue("SELECT FSTATUS FROM t_ricc_configtree WHERE FNUMBER = 'c_grp01'"));
    }

    @Test
    public void presetNodeAndIgnoreOptionSkipThePrefixRule() {
        String out = run("open ricc_configtree", "set number grp01", "set ispreset true", "op save");
        assertTrue(out, out.contains("OP save: success"));
        // The ignorenumbeginwithc option lets a non-preset number without c_ be saved.
        out = run("set number grp02", "set ispreset false", "op save ignorenumbeginwithc");
        assertTrue(out, out.contains("OP save: success"));
        assertEquals("grp02", sqlValue("SELECT FNUMBER FROM t_ricc_configtree"));
    }
}
