// Stand-in for the Kingdee platform's control style: margin and padding.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    Map<String, Object> toMap() {
        Map<String, Object> s = new LinkedHashMap<>();
        if (margin != null) {
            s.put("m", margin.toMap());
        }
        if (padding != null) {
            s.put("p", padding.toMap());
        }
        return s;
    }
}
