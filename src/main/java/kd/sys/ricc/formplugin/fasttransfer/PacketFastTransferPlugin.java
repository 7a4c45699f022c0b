/*
 * Drives the quick-transfer form, where the user lists target data centers in an entry grid and
 * then starts a background job that transfers the chosen packets. The F7 listener narrows the
 * data-center picker, and propertyChanged fills the contact user and refreshes transfer types when
 * a row's center changes. The "ok" operation checks the grid before transfer() runs. transfer()
 * runs after a successful ok operation, or when the transferandsyn confirmation is answered Yes;
 * it dispatches the job and opens a modal progress form, and closing that form closes this one.
 * The packet selection arrives as the "selectRows" custom parameter and is passed unchanged to
 * both the job and the progress form.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.business.transfer.PacketFastTransferTask;
import kd.sys.ricc.business.transfer.TransferTaskClick;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 快速传输：选择目标数据中心及传输方式，把勾选的传输包传输到各个目标数据中心
 */
public class PacketFastTransferPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entry grid key; each row holds one target center, its user and its transfer type.
     */
    private static final String TARGET_DATA_ENTRY = "targetdataentry";

    private static final String TARGET_DATA_CENTER = "targetdatacenter";

    private static final String TARGET_DATA_CENTER_USER = "targetdatacenteruser";

    private static final String TRANSFER_TYPE = "transfertype";

    /**
     * Operation key for confirming; beforeDoOperation and afterDoOperation react only to this key.
     */
    private static final String OK = "ok";

    /**
     * 传输并同步确认框的回调ID
     */
    private static final String TRANSFER_AND_SYN = "transferandsyn";

    /**
     * Action id of the progress form's close callback; closedCallBack matches on it to close this
     * form as well.
     */
    private static final String PROGRESS_CLOSE = "progressClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker must be a base-data field, since the cast to BasedataEdit would fail
        // otherwise; registering here is what makes beforeF7Select run for it.
        BasedataEdit targetDataCenter = this.getControl(TARGET_DATA_CENTER);
        targetDataCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Optional JSON map of transfer tips from the opener, read into a LinkedHashMap; when it
        // is missing or empty, no tip rows are filled.
        String transTipMapStr = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
        if (StringUtils.isNotEmpty(transTipMapStr)) {
            TransferUtil.fillTransTipEntry(this.getView(), SerializationUtils.fromJsonString(transTipMapStr, LinkedHashMap.class));
        }
        TransferUtil.setDefaultCenterAndUserMulti(this.getView());
        // Runs after the default centers are filled, and runs again in propertyChanged on every
        // center change, so the rows' transfer types follow their centers.
        TransferUtil.setEntryTransferType(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (TARGET_DATA_CENTER.equals(e.getProperty().getName())) {
            // Only the first change in the set is read; a cleared center returns early and leaves
            // that row's user and transfer type unchanged.
            DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newCenter == null) {
                return;
            }
            int row = e.getChangeSet()[0].getRowIndex();
            // The row index from the change set makes sure only the edited row gets the latest
            // transfer user phone of the new center, looked up by its id.
            this.getModel().setValue(TARGET_DATA_CENTER_USER, CommonQuery.getTransferLatestUserPhone(newCenter.getLong("id")), row);
            TransferUtil.setEntryTransferType(this.getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 只显示可选的数据中心，且不显示分录中已选择的数据中心
        List<Object> selectedIds = new ArrayList<>();
        // Collects the primary keys of centers already chosen in any row, the one being edited
        // included, and skips rows with no center.
        for (DynamicObject row : getTargetDataEntry()) {
            DynamicObject center = row.getDynamicObject(TARGET_DATA_CENTER);
            if (center != null) {
                selectedIds.add(center.getPkValue());
            }
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.setCustomParam("openStyle", "openStyle_f7");
        // The common data-center filter is always applied, whatever is already in the grid.
        showParameter.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
        // The "not in" filter is added only when at least one center is chosen, so an empty id
        // list never reaches the query; this keeps each center at most once in the grid.
        if (!selectedIds.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedIds));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations other than ok pass through without checks.
        if (!OK.equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // A non-empty message means a required field is missing; the operation is then cancelled
        // and no transfer starts.
        String errMsg = TransferUtil.mustInputValidate(getTargetDataEntry());
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            args.setCancel(true);
            return;
        }
        // The sync confirmation box is shown only when some row's transfer type includes sync.
        if (TransferUtil.isHasSyn(getTargetDataEntry())) {
            SyncUtil.showSyncMessageBox(this.getView(), args, getPluginName());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A cancelled or failed ok operation never transfers.
        if (OK.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            transfer();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the box with callback id transferandsyn starts the transfer; No or any
        // other box does nothing.
        if (TRANSFER_AND_SYN.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            transfer();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (PROGRESS_CLOSE.equals(e.getActionId())) {
            this.getView().close();
        }
    }

    /**
     * 提交快速传输的后台任务（每个目标数据中心一种传输方式，顺序一致），并打开传输进度界面
     */
    private void transfer() {
        // LinkedHashMap keeps grid order, so the i-th key matches transferTypes.get(i); for rows
        // (A, sync) and (B, transfer) this gives targetdata {A: userA, B: userB} and transfertype
        // [sync, transfer], which relies on the F7 filter keeping centers distinct.
        Map<String, String> targetData = new LinkedHashMap<>();
        List<String> transferTypes = new ArrayList<>();
        for (DynamicObject row : getTargetDataEntry()) {
            // The center is read without a null check, so every row must hold a center by now,
            // which the ok validation requires.
            targetData.put(row.getDynamicObject(TARGET_DATA_CENTER).getString("id"), row.getString(TARGET_DATA_CENTER_USER));
            transferTypes.add(row.getString(TRANSFER_TYPE));
        }
        String selectRows = this.getView().getFormShowParameter().getCustomParam("selectRows");
        // Capacity 4 is enough for the three parameters put into it.
        Map<String, Object> params = new HashMap<>(4);
        params.put("selectRows", selectRows);
        params.put("targetdata", targetData);
        params.put(TRANSFER_TYPE, transferTypes);
        // The job gets its title from the resource bundle, and the task and click-handler classes
        // by class name, with the map above as its parameters.
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("快速传输", "PacketFastTransferPlugin_0",
                "sys-ricc-platform"), PacketFastTransferTask.class.getName(), TransferTaskClick.class.getName(), this.getView(), params);
        // dispatch returns the scheduled task's id, which the progress form needs to follow that
        // task.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("ricc_transferprogress");
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("selectRows", selectRows);
        // The progress form receives the task id and the full job info as JSON, along with the
        // same selectRows.
        progress.setCustomParam("ricc_taskid", taskId);
        progress.setCustomParam("ricc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        // Registers this plugin as the callback target so that closing the progress form reaches
        // closedCallBack with PROGRESS_CLOSE.
        progress.setCloseCallBack(new CloseCallBack(this, PROGRESS_CLOSE));
        this.getView().showForm(progress);
    }

    private DynamicObjectCollection getTargetDataEntry() {
        // Reads the target entry rows from the model's current data entity, so each call sees the
        // grid as it stands at that moment.
        return this.getModel().getDataEntity(true).getDynamicObjectCollection(TARGET_DATA_ENTRY);
    }
}
