// Stand-in for the Kingdee platform's languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public Locale getLocale() {
        return new Locale(name().substring(0, 2), name().substring(3));
    }

    /** the language of the current request */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
