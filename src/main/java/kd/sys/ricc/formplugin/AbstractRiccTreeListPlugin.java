/*
 * Tree-list form of the same gate: opening is cancelled with an initialisation message whenever
 * SysParaUtil.getInitConfig returns null. Otherwise the tree list opens normally after the base
 * preOpenForm.
 */
package kd.sys.ricc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 树形列表单据的基础类
 */
public class AbstractRiccTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        DynamicObject initConfig = SysParaUtil.getInitConfig();
        if (initConfig == null) {
            e.setCancel(true);
            // The text is the same as in the plain list plugin but uses its own resource key.
            e.setCancelMessage(ResManager.loadKDString(
                "系统还没进行参数配置，请联系管理员在实施配置中心【基础设置】->【参数设置】进行参数配置初始化系统。",
                "AbstractRiccTreeListPlugin_0", "sys-ricc-platform", new Object[0]));
        }
    }
}
