/*
 * Confirms synchronization of the data packets selected by the opener. When the form is created,
 * it fills a tip entry from a JSON map passed in "transtips". Its buttons either open a packet
 * preview or open a modal sync-progress form. Both buttons read the same serialized row selection
 * from the custom parameter "listselectrow", which the opener must supply. The sync path builds
 * one task key per selected packet and passes the key set to the progress form, along with the
 * selection and this page's id.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 同步确认
 */
public class SynConfirmPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(SynConfirmPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        String transTipMapStr = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
        // Deserializing into a LinkedHashMap keeps the tips in the order they were parsed when
        // they are filled into the entry.
        LinkedHashMap<String, String> transTipMap = SerializationUtils.fromJsonString(transTipMapStr, LinkedHashMap.class);
        TransferUtil.fillTransTipEntry(this.getView(), transTipMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys registered here reach click(), which dispatches on the key of the clicked
        // control.
        this.addClickListeners("btncanel", "btnpreview", "btnsyn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The selection is deserialized on every click, before the button key is checked.
        String listSelectRow = (String) this.getView().getFormShowParameter().getCustomParam("listselectrow");
        ListSelectedRowCollection selectedRows = ListSelectedRowCollection.deSerialize(listSelectRow);
        if (StringUtils.equals(source.getKey(), "btnsyn")) {
            this.showSyncProgress(selectedRows);
        } else if (StringUtils.equals(source.getKey(), "btnpreview")) {
            this.preView(selectedRows.getPrimaryKeyValues());
        }
    }

    /**
     * 预览
     */
    private void preView(Object[] selectedRows) {
        Map<String, Object> showParam = new HashMap<>(2);
        showParam.put("previewType", "packetToCur");
        // The primary keys are copied into a list so fastjson writes them as a JSON array under
        // "selectIds".
        List<Object> selectIdList = Arrays.stream(selectedRows).collect(Collectors.toList());
        showParam.put("selectIds", JSON.toJSONString(selectIdList));
        FormShowParameter formShowParameter = ShowParameterUtil.simpleFormShowParameter("ricc_dapacket_preview", showParam);
        // The preview form reports its closing back to this plugin under the action id
        // "previewdata".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "previewdata"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开同步进度界面
     */
    private void showSyncProgress(ListSelectedRowCollection listSelectedRows) {
        DynamicObject[] packets = DataPacketHelper.getSelectedPackets(listSelectedRows.getPrimaryKeyValues());
        // The set holds one key per distinct packet number: packet number "P01" gives "synP01",
        // and a repeated number adds nothing.
        Set<String> taskKeySet = new HashSet<>(packets.length);
        for (DynamicObject onePacket : packets) {
            String taskKey = "syn" + onePacket.get("number");
            taskKeySet.add(taskKey);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("ricc_syncdataprogress");
        formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
        formShowParameter.setCustomParam("pageId", this.getView().getPageId());
        // The progress form receives the original selection, this page's id so it can address the
        // caller, and the task keys.
        formShowParameter.setCustomParam("ricconcekey", taskKeySet);
        this.getView().showForm(formShowParameter);
    }
}
