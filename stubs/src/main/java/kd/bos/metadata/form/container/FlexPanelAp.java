// Stand-in for the Kingdee platform's flex panel metadata.
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp {

    private String direction;
    private String overflow;
    private String alignItems;
    private String justifyContent;

    @Override
    protected String getType() {
        return "FlexPanel";
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "fd", direction);
        put(control, "o", overflow);
        put(control, "ai", alignItems);
        put(control, "jc", justifyContent);
        return control;
    }
}
