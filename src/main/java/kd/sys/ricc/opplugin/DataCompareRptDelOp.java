/*
 * Prevents deleting data comparison reports that are still running. The comparestatus field is
 * prepared, and the validator adds an error for each report whose status equals
 * CompareStatusEnum.BEGINNING's value. Reports in any other status get no error.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.StringUtils;

public class DataCompareRptDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without this field in the prepared list, the validator's getValue call could not read
        // the status.
        e.getFieldKeys().add("comparestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String compareStatus = (String) dataEntity.getValue("comparestatus");
                    // Each report is checked on its own, so in a batch only the in-progress ones
                    // are flagged.
                    if (StringUtils.equals(compareStatus, CompareStatusEnum.BEGINNING.getVal())) {
                        addErrorMessage(dataEntity,
                                //删除失败，对比状态为进行中的对比报告不允许删除
                                String.format(ResManager.loadKDString("删除失败，对比状态为进行中的对比报告不允许删除",
                                        "DataCompareRptDelOp_0", "sys-ricc-platform", new Object[0])));
                    }
                }
            }
        });
    }
}
