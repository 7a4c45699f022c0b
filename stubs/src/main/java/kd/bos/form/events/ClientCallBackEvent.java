// Stand-in for the Kingdee platform's client call-back event: the name of the call and what the client answers.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, String> param;

    public ClientCallBackEvent(Object source, String name, Map<String, String> param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParam() {
        return param;
    }
}
