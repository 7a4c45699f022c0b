/*
 * List plugin for metadata confirmation records, where each selected list row is a sub-entry row
 * of a ricc_meta_confirm bill. beforeDoOperation lets the compare operation run only when exactly
 * two rows are selected; afterDoOperation then loads those two rows and opens a merge view with
 * the lower metaver first. The confirm and cancel operations reload the parent bills that contain
 * the selected sub-entry rows. They then set or clear the confirmation status, user and date on
 * the matching sub-entries and save the bills through the save operation, passing entry ids and
 * the operation key as option variables. The list is sorted with the newest operatetime first.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据确认记录 ListPlugin
 * ricc_meta_confirm
 */
public class MetaConfirmListPlugin extends AbstractListPlugin {
    /** OP_COMPARE:对比 */
    private static final String OP_COMPARE = "compare";
    /** OP_CONFIRM:确认 */
    public static final String OP_CONFIRM = "confirm";
    /** OP_CANCEL:取消确认 */
    public static final String OP_CANCEL = "cancel";

    /**
     * Field keys on the ricc_meta_confirm bill; confirm and cancel write CONFIRMSTATUS,
     * CONFIRMUSER and CONFIRMDATE on sub-entry rows.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String CONFIRMSTATUS = "confirmstatus";
    public static final String CONFIRMUSER = "confirmuser";
    public static final String CONFIRMDATE = "confirmdate";
    public static final String ENTRYCONFIRMSTATUS = "entryconfirmstatus";

    /** CONFIRM_STATUS:确认 */
    public static final String CONFIRM_STATUS = "1";
    /** CANCEL_STATUS:取消 */
    public static final String CANCEL_STATUS = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the toolbarap toolbar to this plugin.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // This guard is the precondition for afterDoOperation, which reads exactly index 0 and
        // index 1 of the loaded rows for compare.
        if(StringUtils.equals(operate.getOperateKey(),OP_COMPARE )){
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            if(listSelectedRows.size() != 2){
                this.getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比","MetaConfirmListPlugin_0", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts the list with the most recent operatetime first.
        e.setOrderBy("operatetime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        BillList billList = (BillList)this.getView().getControl("billlistap");
        // The list is refreshed after every operation, whatever its key; confirm and cancel
        // refresh it again after their save.
        billList.refresh();

        String operateKey = evt.getOperateKey();

        if(StringUtils.equals(operateKey,OP_COMPARE)) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            // Loads the selected keys as ricc_meta_confirm_detail objects, and beforeDoOperation
            // has already ensured there are exactly two.
            DynamicObject[] selectDatas = getSelectRows(listSelectedRows);
            DynamicObject srcObj = selectDatas[0];
            DynamicObject tarObj = selectDatas[1];
            long metaverSrc = srcObj.getLong("metaver");
            long metaverTar = tarObj.getLong("metaver");
            // The lower metaver always goes first as the base: with metaver 5 and 3, showMerge
            // receives the row with 3 and then the row with 5, while equal versions keep load
            // order.
            if (metaverSrc > metaverTar) {
                MetaLogDataHelper.showMerge(tarObj, srcObj, this.getView());
            } else {
                MetaLogDataHelper.showMerge(srcObj, tarObj, this.getView());
            }
        } else if(StringUtils.equals(operateKey,OP_CONFIRM)){
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            // Loads whole bills that contain any selected sub-entry row, so a bill can also carry
            // sub-entries that were not selected; only sub-entries whose id is among the selected
            // keys are changed.
            DynamicObject[] selectDatas = getSelectDatas(listSelectedRows);

            if(listSelectedRows.size() > 0) {
                List<String> entryIdList = new ArrayList<>();
                // 选中行的主键，即子分录行 id
                List<Object> list = Arrays.asList(listSelectedRows.getPrimaryKeyValues());
                Arrays.stream(selectDatas).forEach( selectRow -> {
                    selectRow.getDynamicObjectCollection("entryentity").stream().forEach( o-> {
                        AtomicBoolean isNeedDealEntry = new AtomicBoolean(false);
                        entryIdList.add(String.valueOf(o.getPkValue()));
                        if (CollectionUtils.isNotEmpty(o.getDynamicObjectCollection("subentryentity"))) {
                            o.getDynamicObjectCollection("subentryentity").stream().forEach( f-> {
                                // A sub-entry matches when its id is one of the selected primary
                                // keys; a matched row gets status 1, the current user id and the
                                // current time.
                                if (list.contains(f.get("id"))) {
                                    isNeedDealEntry.set(true);
                                    f.set(CONFIRMSTATUS, CONFIRM_STATUS);
                                    f.set(CONFIRMUSER, RequestContext.get().getCurrUserId());
                                    f.set(CONFIRMDATE, new Date());
                                }
                            });
                        }
                        if (isNeedDealEntry.get()) {
                            entryIdList.add(String.valueOf(o.getPkValue()));
                        }

                    });
                });
                OperateOption operateOption = OperateOption.create();
                // The entry ids are joined with commas, so ids 11 and 12 become "11,12", and they
                // go to the save operation as the entryid variable together with op_key.
                operateOption.setVariableValue("entryid",entryIdList.stream().collect(Collectors.joining(",")));
                operateOption.setVariableValue("op_key",operateKey);

                // Saves all loaded bills in a single call to the save operation of
                // ricc_meta_confirm.
                OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", selectDatas, operateOption);

            }

            billList.refresh();
        } else if(StringUtils.equals(operateKey,OP_CANCEL)){
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            DynamicObject[] selectDatas = getSelectDatas(listSelectedRows);

            // The save runs only when at least one row is selected.
            if(listSelectedRows.size() > 0) {
                List<String> entryIdList = new ArrayList<>();

                List<Object> list = Arrays.asList(listSelectedRows.getPrimaryKeyValues());
                Arrays.stream(selectDatas).forEach( o-> {
                    o.getDynamicObjectCollection("entryentity").stream().forEach( x-> {
                        AtomicBoolean isNeedDealEntry = new AtomicBoolean(false);
                        if (CollectionUtils.isNotEmpty(x.getDynamicObjectCollection("subentryentity"))) {
                            x.getDynamicObjectCollection("subentryentity").stream().forEach( f-> {
                                if (list.contains(f.get("id"))) {
                                    isNeedDealEntry.set(true);
                                    // Cancel sets the status to 0 and clears the user and date on
                                    // each matched sub-entry.
                                    f.set(CONFIRMSTATUS, CANCEL_STATUS);
                                    f.set(CONFIRMUSER, null);
                                    f.set(CONFIRMDATE, null);
                                }
                            });
                        }
                        // Only entries with at least one matched sub-entry add their id, so
                        // entryid lists just the entries that this cancel touched.
                        if (isNeedDealEntry.get()) {
                            entryIdList.add(String.valueOf(x.getPkValue()));
                        }

                    });
                });
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("entryid",entryIdList.stream().collect(Collectors.joining(",")));
                operateOption.setVariableValue("op_key",operateKey);

                OperationServiceHelper.executeOperate("save", "ricc_meta_confirm", selectDatas, operateOption);

            }

            billList.refresh();
        }
    }

    private DynamicObject[] getSelectDatas(ListSelectedRowCollection listSelectedRows) {
        // Loads ricc_meta_confirm bills with the header, entry and sub-entry fields the status
        // updates need, filtered to bills that hold any of the selected sub-entry ids.
        return BusinessDataServiceHelper.load("ricc_meta_confirm",
                "billno,"+
                        "id, headerconfirmstatus,entryentity.id,entryentity.entryconfirmstatus,entryentity.subentryentity,"+
                        "subentryentity.id,"+
                        "subentryentity.confirmstatus,subentryentity.confirmuser,subentryentity.confirmdate,"+
                        "subentryentity.confirmstatus",
                new QFilter[]{new QFilter("entryentity.subentryentity.id","in", listSelectedRows.getPrimaryKeyValues())});
    }

    private DynamicObject[] getSelectRows(ListSelectedRowCollection listSelectedRows) {
        // Compare loads the selected keys through the ricc_meta_confirm_detail metadata, whose
        // rows must carry the metaver that afterDoOperation reads.
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("ricc_meta_confirm_detail");
        return BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), itemType);
    }
}
