// Stand-in for the platform extension's list plug-in that ricc attaches to a config item's data list: its add-to-packet item.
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

    /** the item that adds the ticked rows to a packet */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("addpacket".equals(evt.getItemKey())) {
            ConfigItemHelper.openAddPacketForm(getSelectedRows(), getView().getPageId(), new HashMap<String, Object>(),
                    getView(), getClass().getName());
        }
    }
}
