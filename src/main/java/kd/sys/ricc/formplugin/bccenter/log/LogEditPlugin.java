/*
 * Handles a log bill with sync log entries. The viewdevlog toolbar item opens the devmessage large
 * text field by clicking it in code. After loading, each entry row is filled from the linked data
 * packet: the row's seq picks a sub packet, and its business object name, file name, packet data
 * and first file are copied into the row. The model is then marked unchanged.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 日志单据表单插件
 */
public class LogEditPlugin extends AbstractBillPlugIn {
    public static final String SHOW_DEVLOG_BUTTON = "viewdevlog";
    private static final String BIZ_OBJECT = "bizobject";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // The check uses the operation key, not the item key, so the toolbar item must carry the
        // viewdevlog operation.
        if (SHOW_DEVLOG_BUTTON.equals(operationKey)) {
            LargeTextEdit devMessage = this.getView().getControl("devmessage");
            devMessage.click();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataPacket = (DynamicObject)this.getModel().getValue("packet");
        //准备分录填值
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryLog = dataModel.getEntryEntity("synlogentry");
        // Nothing is filled when the log has no packet or no entry rows, so the data packet is
        // loaded only when it is needed.
        if (!Objects.isNull(dataPacket) && entryLog.size() > 0) {
            DynamicObject dataPacketInfo = BusinessDataServiceHelper.loadSingle(dataPacket.getPkValue(), "ricc_datapacket");
            DynamicObjectCollection subDataPacketCol = dataPacketInfo.getDynamicObjectCollection("subdatapacket");
            //准备填值
            for (int i = 0; i < entryLog.size(); i++) {
                int seq = entryLog.get(i).getInt("seq");
                // seq counts from 1 while the collection counts from 0: a row with seq 3 reads the
                // sub packet at index 2. The packet's sub packet order must therefore follow the
                // log's seq numbering.
                DynamicObject subDataPacket = subDataPacketCol.get(seq -1);
                dataModel.setValue(BIZ_OBJECT, subDataPacket.getDynamicObject(BIZ_OBJECT).getString("name"), i);
                dataModel.setValue("filename", subDataPacket.getString("filename"), i);
                dataModel.setValue("packetdata", subDataPacket.getString("packetdata"), i);
                dataModel.setValue("packetdata_tag", subDataPacket.getString("packetdata_tag"), i);
                //追加分录文件id到文件列
                DynamicObjectCollection subDatapacketFile = (DynamicObjectCollection)subDataPacket.get("subdatapacketfile");
                // Only the first file of each sub packet is taken, and its id is read through the
                // fbasedataId reference.
                long fileId = subDatapacketFile.get(0).getDynamicObject("fbasedataId").getLong("id");
                //赋值给字段
                Object[] fileIds = {fileId};
                dataModel.setValue("subdatapacketfile", fileIds, i);
            }
            // Reset so that the values filled in above do not count as unsaved user edits.
            this.getModel().setDataChanged(false);
        }
    }
}
