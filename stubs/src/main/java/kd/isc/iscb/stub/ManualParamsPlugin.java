// Stand-in for the ISC app's form that asks a flow's input variables: the values are typed as name=value pairs, OK returns them with the flow.
package kd.isc.iscb.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ManualParamsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** the variables' initial values, name=value separated by commas */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<String> pairs = new ArrayList<>();
        Object params = getView().getFormShowParameter().getCustomParams().get("params");
        for (Object param : params instanceof List ? (List<?>) params : new ArrayList<>()) {
            Object init = ((Map<?, ?>) param).get("init_value");
            Object first = init instanceof List && !((List<?>) init).isEmpty() ? ((List<?>) init).get(0) : null;
            pairs.add(((Map<?, ?>) param).get("name") + "=" + (first == null ? "" : first));
        }
        getModel().setValue("paramvalues", String.join(",", pairs));
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (String pair : String.valueOf(getModel().getValue("paramvalues")).split(",")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].trim().isEmpty()) {
                Map<String, Object> value = new HashMap<>();
                value.put("name", nameValue[0].trim());
                value.put("value", nameValue.length > 1 ? nameValue[1].trim() : "");
                values.add(value);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("flow_id", String.valueOf(getView().getFormShowParameter().getCustomParams().get("flow_id")));
        data.put("values", values);
        getView().returnDataToParent(data);
        getView().close();
    }
}
