// Stand-in for the Kingdee platform's bill and base-data view: its refresh reads the bill anew from the database.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView {

    @Override
    protected OperationResult doOperate(String operateKey, String type, OperateOption option) {
        OperationResult result = super.doOperate(operateKey, type, option);
        if ("refresh".equals(type)) {
            reload();
        }
        return result;
    }

    /** loads the bill of the primary key into the view, as after opening it by that key */
    public void load(Object pkId) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, getForm().number);
        if (data == null) {
            return;
        }
        ((FormDataModel) getModel()).bind(this, data);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterLoadData(e);
        }
    }

    /** a saved bill is read anew and bound again, as after loading; a new bill stays as it is */
    private void reload() {
        Object pk = getModel().getDataEntity().getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || BusinessDataServiceHelper.loadSingle(pk, getForm().number) == null) {
            return;
        }
        load(pk);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(e);
        }
    }
}
