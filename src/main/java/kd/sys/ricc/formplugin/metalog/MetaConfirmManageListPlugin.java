/*
 * Management list plugin that refreshes its list after every operation and, for the new_add
 * operation, opens the ricc_metadatacompare form in a new main tab with an empty parameter map.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据确认管理 ListPlugin，新增时打开元数据差异比对页面
 */
public class MetaConfirmManageListPlugin extends AbstractListPlugin {

    private static final String OP_NEW = "new_add";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes clicks on the toolbarap toolbar to this plugin so their operations reach
        // afterDoOperation.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.refresh();

        String operateKey = evt.getOperateKey();

        if(StringUtils.equals(operateKey,OP_NEW)) {
            Map<String,Object> paramMap = new HashMap<>(16);
            FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadatacompare",
                ShowType.MainNewTabPage, paramMap, null, null);
            this.getView().showForm(showParameter);
        }
    }

}
