// Stand-in for the Kingdee platform's container control: controls added and removed at run time are shown to the user.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

public class Container extends Control {

    /** the client renders the controls (metadata maps from ControlAp.createControl) inside this container */
    public void addControls(List<Map<String, Object>> items) {
        Host.print("ADD CONTROLS " + getKey());
        for (Map<String, Object> item : items) {
            print(item, "  ");
        }
    }

    @SuppressWarnings("unchecked")
    private static void print(Map<String, Object> control, String indent) {
        StringBuilder line = new StringBuilder(indent).append(control.get("id")).append(" (").append(control.get("type")).append(')');
        Object name = control.get("name");
        if (name != null && !name.toString().isEmpty()) {
            line.append(" \"").append(name).append('"');
        }
        if (control.get("fontClass") != null) {
            line.append(" [").append(control.get("fontClass")).append(']');
        }
        Host.print(line.toString());
        Object items = control.get("items");
        if (items instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) items) {
                print(item, indent + "  ");
            }
        }
    }

    public void deleteControls(String... keys) {
        Host.print("DELETE CONTROLS " + getKey() + ": " + String.join(", ", keys));
    }
}
