// Stand-in for the Kingdee platform's control metadata: the properties a plug-in sets on a control it builds at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {

    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private Integer grow;
    private Integer shrink;
    private Integer fontSize;
    private String foreColor;
    private String alignSelf;
    private Style style;

    /** the control type the client renders */
    protected abstract String getType();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** the control as the client gets it: id, type, name and the properties that are set */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", getType());
        control.put("name", name == null ? null : name.getLocaleValue());
        put(control, "w", width);
        put(control, "h", height);
        put(control, "grow", grow);
        put(control, "shrink", shrink);
        put(control, "fs", fontSize);
        put(control, "fc", foreColor);
        put(control, "as", alignSelf);
        if (style != null) {
            control.put("s", style.toMap());
        }
        return control;
    }

    protected static void put(Map<String, Object> control, String property, Object value) {
        if (value != null) {
            control.put(property, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        }
    }
}
