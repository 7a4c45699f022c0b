// Stand-in for the Kingdee platform's control margin.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    Map<String, Object> toMap() {
        return sides;
    }
}
