/*
 * Offers two ways to add a configuration item and reports the choice to the opening form. The
 * normal button returns the fixed text normalnew at once, while the select button opens a modal
 * picker and forwards whatever text the picker returns. Either way this form closes after
 * replying, but closing the picker without a result leaves it open.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * ricc_configitem_add的插件
 * 提供从菜单选择新增和普通新增两种方式
 */
public class ConfigItemAddPlugin extends AbstractFormPlugin {

    /**
     * 从菜单中选择新增
     */
    private static final String SELECT_NEW = "selectnew";
    /**
     * 普通单据模式
     */
    private static final String NORMAL_NEW = "new";
    /**
     * 打开菜单选择
     */
    private static final String MENU_SELECT = "menuselect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SELECT_NEW);
        this.addClickListeners(NORMAL_NEW);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The remark is two localized sentences joined by a line break, set once on new data.
        this.getModel().setValue("remark", ResManager.loadKDString("注：添加配置项请谨慎进行传输测试后投入正式使用。标准产品菜单", "ConfigItemAddPlugin_0",
                "sys-ricc-platform") + "\n" + ResManager.loadKDString("需要支持传输请联系实施服务云团队评估支持。", "ConfigItemAddPlugin_1",
                "sys-ricc-platform"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (key.equals(SELECT_NEW)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_select_configitem");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The MENU_SELECT action id routes the picker's result to closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, MENU_SELECT));
            this.getView().showForm(formShowParameter);

        } else if (key.equals(NORMAL_NEW)) {
            this.getView().returnDataToParent("normalnew");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (MENU_SELECT.equals(actionId)) {
            // 获取弹框返回值文本
            String returnData = (String) evt.getReturnData();
            // A null reply, as when the picker closes without a choice, sends nothing and keeps
            // this form open so the user can pick again.
            if (returnData != null) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

}
