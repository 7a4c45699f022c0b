// Stand-in for the platform extension's list plug-in that ricc attaches to a config item's data list: its add-to-packet and add-transfer items.
package kd.bos.ext.imsc.ricc.form.listext;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.business.configitem.ConfigItemHelper;

public class DynamicButtonListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /** the items that add the ticked rows to a packet, or to a new packet transferred at once */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("addpacket".equals(evt.getItemKey())) {
            ConfigItemHelper.openAddPacketForm(getSelectedRows(), getView().getPageId(), new HashMap<String, Object>(),
                    getView(), getClass().getName());
        } else if ("addtransfer".equals(evt.getItemKey())) {
            ConfigItemHelper.openAddTransferForm(getSelectedRows(), getView().getPageId(), new HashMap<String, Object>(),
                    getView(), getClass().getName());
        }
    }

    /** the add-to-packet dialog closed with success */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
        if ("addPacketClose".equals(e.getActionId()) && "success".equals(e.getReturnData())) {
            getView().showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("添加到传输包成功。", "DynamicButtonListPlugin_0", "bos-ext-imsc"));
        }
    }
}
