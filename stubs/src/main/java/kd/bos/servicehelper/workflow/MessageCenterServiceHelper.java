// Stand-in for the Kingdee platform's message centre: each message is printed with its receivers (user numbers), as they would get it.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** sends the messages; a message without receivers is not sent. The result: success and the count sent */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        int sent = 0;
        for (MessageInfo info : messageInfos) {
            if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
                continue;
            }
            List<String> receivers = new ArrayList<>();
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "number", new QFilter("id", "in", info.getUserIds()).toArray(),
                    "number")) {
                receivers.add(user.getString("number"));
            }
            Host.print("MESSAGE to " + String.join(",", receivers) + ": " + text(info.getMessageTitle()) + " - "
                    + text(info.getMessageContent()));
            sent++;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("count", sent);
        return result;
    }

    private static String text(kd.bos.dataentity.entity.ILocaleString s) {
        return s == null ? "" : s.getLocaleValue();
    }
}
