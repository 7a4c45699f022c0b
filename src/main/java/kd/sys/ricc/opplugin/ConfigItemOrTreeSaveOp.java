/*
 * Adds a save-time check for config items or trees. Every record not marked preset must have a
 * number starting with "c_". The check is skipped when the operation options carry the variable
 * "ignorenumbeginwithc".
 */
package kd.sys.ricc.opplugin;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ConfigItemOrTreeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be prepared so the validator's getValue calls can read them.
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                Map<String, String> variables = getOption().getVariables();
                // Only the key's presence matters; its value is ignored.
                boolean ignoreNumBeginWithc = variables.containsKey("ignorenumbeginwithc");
                if (ignoreNumBeginWithc) {
                    //操作参数中带有ignorenumbeginwithc时，不执行编码前缀校验。
                    return;
                }
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The cast unboxes to a primitive boolean, so a null ispreset would throw
                    // instead of being treated as false.
                    boolean isPreset = (boolean) dataEntity.getValue("ispreset");
                    String number = (String) dataEntity.getValue("number");
                    if (!isPreset) {
                        // The prefix check is case-sensitive: "c_abc" passes, while "C_abc" and
                        // "abc" get an error. Preset records are never checked.
                        boolean numberStartWithc = number.startsWith("c_");
                        if (!numberStartWithc) {
                            //保存失败，非预置数据编码需以“c_”开头
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("保存失败，非预置数据编码需以“c_”开头", "ConfigItemOrTreeSaveOp_0",
                                            "sys-ricc-platform", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
