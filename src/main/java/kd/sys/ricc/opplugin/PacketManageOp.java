/*
 * Checks and side effects for transfer packet operations. A validator lets a save through only for
 * packets whose datasource is the manual-new type, unless a download or sync variable is set. It
 * also rejects a submit when every sub-packet row has invalid status. Before the transaction,
 * delete removes ricc_log rows that reference the packets, audit stamps the current user and time,
 * and unaudit clears them.
 */
package kd.sys.ricc.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @desc: 传输包管理操作插件
 */
public class PacketManageOp extends AbstractOperationServicePlugIn {

    private static final String DATASOURCE = "datasource";

    private static final String SYNC_STATE = "syncstate";

    private static final String DL_TR_COUNT = "dltrcount";

    private static final String LOCKED_STATUS = "lockedstatus";

    private static final String SUB_DATA_PACKET = "subdatapacket";

    private static final String ENTRY_STATUS = "entrystatus";

    private static final String OP_DELETE = "delete";

    private static final String OP_SAVE = "save";

    private static final String OP_AUDIT = "audit";

    private static final String UN_AUDIT = "unaudit";

    private static final String OP_SUBMIT = "submit";

    private static final String AUDITOR = "auditor";

    private static final String AUDITDATE = "auditdate";

    /**
     * Loads the fields that the validator and the audit and unaudit steps read or write.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add(DATASOURCE);
        e.getFieldKeys().add(SYNC_STATE);
        e.getFieldKeys().add(DL_TR_COUNT);
        e.getFieldKeys().add(LOCKED_STATUS);
        e.getFieldKeys().add(SUB_DATA_PACKET);
        e.getFieldKeys().add(ENTRY_STATUS);
        e.getFieldKeys().add(AUDITOR);
        e.getFieldKeys().add(AUDITDATE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Chooses the check by operation key; operations other than save and submit pass with no
        // check.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operationKey = this.getOperateKey();
                ExtendedDataEntity[] entities = this.getDataEntities();
                if (StringUtils.equals(OP_SAVE, operationKey)) {
                    this.saveValidate(entities);
                } else if (StringUtils.equals(OP_SUBMIT, operationKey)) {
                    this.submitValidate(entities);
                }
            }

            private void saveValidate(ExtendedDataEntity[] entities) {
                Map<String, String> variables = this.getOption().getVariables();
                // A save carrying downloadAndTransfer, sync or importtag_of_datasource skips the
                // check entirely; only the presence of the key counts, not its value.
                boolean isDownload = variables.containsKey("downloadAndTransfer");
                boolean sync = variables.containsKey("sync") || variables.containsKey("importtag_of_datasource");
                if (isDownload || sync) {
                    return;
                }
                for (ExtendedDataEntity entity : entities) {
                    String datasource = (String)entity.getValue(DATASOURCE);
                    boolean isNew = StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource);
                    // Any other datasource, including null, adds an error for that packet.
                    if (!isNew) {
                        addErrorMessage(entity,
                            ResManager.loadKDString("仅手工新增的传输包允许修改", "PacketManageOp_0", "sys-ricc-platform"));
                    }
                }

            }

            public void submitValidate(ExtendedDataEntity[] entities) {
                for (ExtendedDataEntity dataEntity : entities) {
                    int invalidSonPacket = 0;// 子传输包无效（数据忽略）的数量
                    DynamicObjectCollection subDataPacket =
                        (DynamicObjectCollection)dataEntity.getValue(SUB_DATA_PACKET);
                    int entrySize = subDataPacket.size();
                    for (DynamicObject entryRow : subDataPacket) {
                        String entryStatus = entryRow.getString(ENTRY_STATUS);
                        if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
                            invalidSonPacket += 1;// 子传输包无效（数据忽略）的数量
                            // The error is raised only when the count reaches the row total, that
                            // is, when all rows are invalid. For example, 3 of 3 invalid fails and
                            // 2 of 3 passes. An empty sub-packet list never fails, because the
                            // loop does not run.
                            if (invalidSonPacket == entrySize) {
                                addErrorMessage(dataEntity,
                                    ResManager.loadKDString("提交失败，传输包内所有子传输包已作废，请添加子传输包", "PacketManageOp_2",
                                        "sys-ricc-platform"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Deletes the log rows whose packet field is among the deleted packets' keys, ahead of the
        // operation's own transaction.
        if (StringUtils.equals(OP_DELETE, operationKey)) {
            List<Object> objectsPkValue = new ArrayList<>(10);
            for (DynamicObject dataEntity : dataEntities) {
                objectsPkValue.add(dataEntity.getPkValue());
            }
            QFilter qFilter = new QFilter("packet", QCP.in, objectsPkValue);
            DeleteServiceHelper.delete("ricc_log", qFilter.toArray());
        }
        if (StringUtils.equals(OP_AUDIT, operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                // Each audited packet gets the current user id as auditor and the current time in
                // milliseconds as auditdate.
                long currentUserId = UserServiceHelper.getCurrentUserId();
                long auditTime = System.currentTimeMillis();
                dataEntity.set(AUDITOR, currentUserId);
                dataEntity.set(AUDITDATE, auditTime);
            }
        }
        if (StringUtils.equals(UN_AUDIT, operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                // Unaudit clears both fields, so an unaudited packet carries no auditor or audit
                // date.
                dataEntity.set(AUDITOR, null);
                dataEntity.set(AUDITDATE, null);
            }
        }
    }
}
