// Stand-in for the Kingdee platform's multi-language string; the stand-in keeps one language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** a value in a language; the stand-in keeps one language */
    public LocaleString(String lang, String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    /** the value in the default language; the stand-in keeps one language */
    public String getDefaultItem() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
