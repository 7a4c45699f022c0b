/*
 * Maintains nodes of a tree guide form. The order field is recomputed whenever the parent changes
 * or a new node is created, and new nodes start with the number c_. Operations set the node
 * status, and copies get their number and name adjusted.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.PageChangeUtil;

/**
 * ricc_impltree的插件
 */
public class ImplProjectGuideTreePlugin extends AbstractBasePlugIn implements IDataModelChangeListener {

    private static final String FIELD_PARANT = "parent";
    private static final String FIELD_ORDER = "orderfield";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the parent field triggers a reorder; other property changes are ignored.
        if (StringUtils.equals(FIELD_PARANT, fieldKey)) {
            ImplOrderUtil.treeParentChange(this.getView(), FIELD_ORDER);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Also runs on new data, so a fresh node gets an order value before any parent is chosen.
        ImplOrderUtil.treeParentChange(this.getView(), FIELD_ORDER);
        this.getModel().setValue("number", "c_");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Sources that are not an AbstractOperate are skipped.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // 保存时修改当前节点的状态
            if ("save".equals(opKey)) {
                this.getModel().setValue("status", "C");
            }

            // 删除或修改时状态重置为A
            if ("delete".equals(opKey) || "modify".equals(opKey)) {
                this.getModel().setValue("status", "A");
            }
        }

    }

    /**
     * 复制后处理编码和名称
     * @param e 参数
     */
    @Override
    public void afterCopyData(EventObject e){
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        PageChangeUtil.copyNumberAndName(model);
    }

}
