/*
 * Edits a transfer task that pairs a target data center with an entry of data packets. Changing
 * the target center clears the packet entry, leaves one blank row and fills the target user from
 * the center's latest transfer user. The packet F7 picker depends on the chosen center. It hides
 * packets already in this task and packets that any saved task has transferred successfully to the
 * same center. It also shows only packets with at least one sub-packet, newest first.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * @Description 传输任务维护插件
 */
public class TransferTaskEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String TRANSFERSTATUS = "transferstatus";
    private static final String DATAPACKET = "datapacket";
    private static final String TASK_ENTRY = "datapackettrans";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mEdit = this.getView().getControl(DATAPACKET);
        // Registering this plugin on the packet field makes beforeF7Select run each time the
        // packet list is about to open.
        mEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置默认的目标数据中心和用户
        TransferUtil.setDefaultCenterAndUser(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("targetdatacenter".equals(key)) {
            // Clearing the entry drops packets picked against the previous center; the fresh blank
            // row leaves the entry ready for input.
            this.getModel().deleteEntryData(TASK_ENTRY);
            this.getModel().createNewEntryRow(TASK_ENTRY);
            this.getView().updateView();

            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change record is read; clearing the center (new value null) leaves
            // targetdatacenteruser as it was.
            DynamicObject newCenter = (DynamicObject) changeSet[0].getNewValue();
            if (newCenter != null) {
                long newCenterId = newCenter.getLong("id");
                this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        DynamicObject targetdatacenter = (DynamicObject) this.getModel().getValue("targetdatacenter");
        // The exclusion list below is built per target center, so a center must be chosen before
        // packets.
        if (targetdatacenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据中心", "TransferTaskEditPlugin_0", "sys-ricc-platform", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("targetdatacenter", "=", targetdatacenter.getPkValue());
        // Loads every saved task for this center, including the current one if it is saved, with
        // only the entry fields needed for the check.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("ricc_transfertask", "id, datapackettrans.transferstatus, datapackettrans.datapacket", filter.toArray());
        Set<Object> pkgids = new HashSet<>();
        for (DynamicObject task : tasks) {
            DynamicObjectCollection entrys = task.getDynamicObjectCollection(TASK_ENTRY);
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            entrys.forEach(entry -> {
                // Only entries whose status equals SUCCESS exclude their packet; failed or
                // not-yet-run packets stay selectable.
                if (TransferStatusEnum.SUCCESS.getVal().equals(entry.get(TRANSFERSTATUS))) {
                    pkgids.add(entry.getDynamicObject(DATAPACKET).getPkValue());
                }
            });
        }

        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<String> selectFields = showParameter.getListFilterParameter().getSelectFields();
        // These fields are added to the picker list's loaded columns.
        selectFields.add("number");
        selectFields.add("name");
        selectFields.add("allowchange");
        selectFields.add("createtime");

        // Reads the form's current in-memory task with its entry rows, so unsaved picks are
        // excluded too.
        final DynamicObject currTask = this.getModel().getDataEntity(true);

        //排除当前任务中已选的数据包
        DynamicObjectCollection col = currTask.getDynamicObjectCollection(TASK_ENTRY);
        for (DynamicObject row : col) {
            DynamicObject pkg = row.getDynamicObject(DATAPACKET);
            if (pkg != null) {
                pkgids.add(pkg.getLong("id"));
            }
        }
        // Example: if packets 1 and 2 succeeded for this center and packet 3 is already in the
        // entry, the list offers every other packet with subpacketcount above 0.
        QFilter qFilter = new QFilter("id", "not in", pkgids);

        showParameter.setShowApproved(false);
        qFilter.and(new QFilter("subpacketcount", ">", 0));

        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.getListFilterParameter().setOrderBy("createtime desc");
    }
}
