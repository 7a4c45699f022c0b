/*
 * Handles saving of destination accounts. The validator rejects any record whose EVNURL fails
 * StringUtils.isUrl. beforeExecuteOperationTransaction forces status to "C" and trims EVNURL on
 * every entity. Both fields are prepared so each step can read them.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.util.StringUtils;

public class DestAccountSaveOp extends AbstractOperationServicePlugIn {
    private static final String STATUS = "status";
    private static final String EVNURL = "EVNURL";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(STATUS);
        e.getFieldKeys().add(EVNURL);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dyo : entities) {
            // Status is overwritten with "C" on every save, whatever value the record held before.
            dyo.set(STATUS, "C");
            // Leading and trailing spaces are removed from the stored address.
            dyo.set(EVNURL, dyo.getString(EVNURL).trim());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] entities = getDataEntities();
                for (ExtendedDataEntity entity : entities) {
                    // Each entity whose address fails the URL check gets its own error, with the
                    // same message for every failure.
                    if (!StringUtils.isUrl((String) entity.getValue(EVNURL))) {
                        addErrorMessage(entity,
                                //环境地址格式不正确，请检查后再保存
                                ResManager.loadKDString("环境地址格式不正确，请检查后再保存",
                                        "DestAccountSaveOp_0", "sys-ricc-platform", new Object[0]));
                    }
                }
            }

        });
    }

}
