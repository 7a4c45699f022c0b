/*
 * Recomputes confirmation flags on an object and its entries before the confirm or cancel
 * operation runs its transaction. When the entryid variable lists entry ids, each matching entry
 * takes entryconfirmstatus from op_key if it has no sub-entries, or from its sub-entries
 * otherwise. The header's headerconfirmstatus is then set to confirmed only if no entry is at
 * cancel status.
 */
package kd.sys.ricc.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @desc: 对象确认/取消确认操作插件
 */
public class MetaConfirmOp extends AbstractOperationServicePlugIn {
    /**
     * 确认
     */
    private static final String CONFIRM_STATUS = "1";

    /**
     * 取消确认
     */
    private static final String CANCEL_STATUS = "0";

    /**
     * 确认操作标识
     */
    private static final String OP_CONFIRM = "confirm";

    /**
     * 取消确认操作标识
     */
    private static final String OP_CANCEL = "cancel";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dyo : entities) {
            DynamicObjectCollection entryObjs = dyo.getDynamicObjectCollection("entryentity");
            // Objects with no entries keep their header status unchanged.
            if (CollectionUtils.isNotEmpty(entryObjs)) {
                // 传入了分录id时，只处理这些分录
                if (operateOption.containsVariable("entryid")) {
                    String entryId = operateOption.getVariableValue("entryid");
                    // The entryid value is a comma-separated list matched against each entry's
                    // primary key as a string; for example, "11,12" selects the entries whose key
                    // prints as 11 or 12.
                    List<String> entryIds = Arrays.asList(entryId.split(","));
                    entryObjs.stream().filter(o -> entryIds.contains(String.valueOf(o.getPkValue()))).forEach(o -> {
                        DynamicObjectCollection subentryentity = o.getDynamicObjectCollection("subentryentity");
                        if (CollectionUtils.isEmpty(subentryentity)) {
                            String opKey = operateOption.getVariableValue("op_key");
                            // Any op_key other than confirm, including a missing one, sets cancel
                            // status.
                            if (StringUtils.equals(OP_CONFIRM, opKey)) {
                                o.set("entryconfirmstatus", CONFIRM_STATUS);
                            } else {
                                o.set("entryconfirmstatus", CANCEL_STATUS);
                            }
                        } else {
                            // An entry with sub-entries is confirmed only when none of them has
                            // cancel status; for example, sub statuses 1,1 give 1, and 1,0 give 0.
                            Optional<DynamicObject> any =
                                    subentryentity.stream().filter(s -> StringUtils.equals(s.getString("confirmstatus"),
                                            MetaConfirmOp.CANCEL_STATUS)).findAny();
                            if (!any.isPresent()) {
                                o.set("entryconfirmstatus", CONFIRM_STATUS);
                            } else {
                                o.set("entryconfirmstatus", CANCEL_STATUS);
                            }
                        }

                    });
                }
                // Checks all entries, not only those listed in entryid, so an untouched entry at
                // cancel status still keeps the header at cancel.
                Optional<DynamicObject> entryConfirmStatus = entryObjs.stream()
                        .filter(o -> StringUtils.equals(o.getString("entryconfirmstatus"), CANCEL_STATUS))
                        .findAny();
                if (!entryConfirmStatus.isPresent()) {
                    dyo.set("headerconfirmstatus", CONFIRM_STATUS);
                } else {
                    dyo.set("headerconfirmstatus", CANCEL_STATUS);
                }
            }
        }
    }
}
