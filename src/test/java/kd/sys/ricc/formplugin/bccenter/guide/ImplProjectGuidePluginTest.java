/*
 * Drives the config item edit form through the shell. Choosing a group and a page fills in the
 * number, name and order. Saving sets the status and the dependency level. The one-click
 * dependency fill matches the page's basedata fields against existing items. The service setting
 * and page-enter parameter dialogs write JSON back into their fields. The first test builds on its
 * own earlier saves, so c_bos_user must be saved before the fill can match creator and auditor to
 * it.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 定义配置项（分组、配置表单、依赖、服务配置、页面进入参数）
 */
public class ImplProjectGuidePluginTest extends ShellTestCase {

    @Test
    public void pageFillsNumberNameAndOrderAndSaveSetsStatusAndRelyLevel() {
        presetParamsAndGroups();
        String out = run("open ricc_configitems", "f7 group 13", "set page 3004", "show");
        assertTrue(out, out.contains("number=c_bos_user name=人员") && out.contains("orderfield=1.01.01"));
        assertTrue(run("op save").contains("OP save: success"));
        assertEquals("C", sqlValue("SELECT FSTATUS FROM t_ricc_configitems"));
        // c_bos_user has no dependency rows, so it is saved at level 1.
        assertEquals(1, ((Number) sqlValue("SELECT FRELYLEVEL FROM t_ricc_configitems")).intValue());

        // 一键添加依赖：先要选配置表单；传输包的创建人、审核人匹配到人员配置项
        run("close", "open ricc_configitems");
        // A fresh form has no page yet, so the fill is refused before any confirm dialog appears.
        assertTrue(run("op fastaddrely").contains("请先选择配置表单"));
        out = run("f7 group 13", "set page 3001", "op fastaddrely");
        assertTrue(out, out.contains("CONFIRM: 根据“配置表单”中基础资料字段的类型和配置项进行匹配自动生成依赖列表"));
        out = run("confirm yes", "show");
        // relyrelationfield starts with a comma and then lists each page field that references the
        // matched item, here creator and auditor.
        assertTrue(out, out.contains("relyitementry[0]") && out.contains("relyitem=c_bos_user relyrelationfield=,creator,auditor"));
        run("op save");
        // c_ricc_datapacket depends on c_bos_user, which sits at level 1, so it is saved one level
        // higher, at 2.
        assertEquals(2, ((Number) sqlValue("SELECT FRELYLEVEL FROM t_ricc_configitems WHERE FNUMBER = 'c_ricc_datapacket'")).intValue());

        Object userItem = sqlValue("SELECT FID FROM t_ricc_configitems WHERE FNUMBER = 'c_bos_user'");
        // Setting row 1's dependency to c_bos_user duplicates row 0, so the save is cancelled with
        // the duplicate message.
        out = run("set relyitem " + userItem + " 1", "op save");
        assertTrue(out, out.contains("配置依赖分录中依赖配置项字段不允许重复") && out.contains("OP save: cancelled"));

        // 配置表单带多类别基础资料字段（配置项的方案分录）时也按引用生成依赖
        run("close", "open ricc_configitems", "f7 group 13", "set page 3006", "op save", "close", "open ricc_configitems", "f7 group 13", "set page 3003");
        out = run("op fastaddrely", "confirm yes", "show");
        assertTrue(out, out.contains("relyitem=c_bos_user relyrelationfield=,creator") && out.contains("relyitem=c_ricc_configtree relyrelationfield=,group"));
    }

    @Test
    public void serviceSettingAndPageEnterParametersComeBackFromTheirDialogs() {
        presetParamsAndGroups();
        run("open ricc_configitems", "f7 group 13", "set page 3004", "set importtype microService");
        // The first OK is refused because the added parameter row has a name but no value.
        String out = run("click plugin", "set servicename svc", "set filetransfertype 1", "item add", "set name p1 0", "click btnok");
        assertTrue(out, out.contains("OPEN ricc_microservice") && out.contains("参数值不能为空。"));
        out = run("set val v1 0", "click btnok", "show");
        // The dialog result is stored as one JSON string in plugin: unset fields stay as empty
        // strings and batchcount is 0.
        assertTrue(out, out.contains("plugin={\"cloud\":\"\",\"appid\":\"\",\"servicename\":\"svc\",\"filetransfertype\":\"1\","
                + "\"params\":[{\"val\":\"v1\",\"name\":\"p1\",\"must\":\"\"}],\"batchcount\":0}"));
        // 再次打开时带出已保存的设置，确定不改变它
        out = run("click plugin", "click btnok");
        assertTrue(out, out.contains("\"servicename\":\"svc\",\"filetransfertype\":\"1\""));

        // Giving row 1 the same method name as row 0 is rejected immediately, before OK is
        // pressed.
        out = run("click pageenterparam", "set methodname setAppId 0", "set name a 0", "set value b 0", "set methodname setAppId 1");
        assertTrue(out, out.contains("该方法只允许存在一条分录行数据"));
        out = run("close", "click pageenterparam", "set methodname setAppId 0", "set name a 0", "set value b 0", "click btnok", "show");
        // Parameters are grouped under their method name, and each group maps a parameter name to
        // its value.
        assertTrue(out, out.contains("pageenterparam={\"params\":{\"setAppId\":{\"a\":\"b\"}}}"));
    }
}
