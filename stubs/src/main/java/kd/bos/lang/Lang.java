// Stand-in for the Kingdee platform's languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public Locale getLocale() {
        return new Locale(name().substring(0, 2), name().substring(3));
    }

    /** the platform's default language */
    public static Lang defaultLang() {
        return zh_CN;
    }

    /** the language of the current request */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    /** the language of a locale name such as zh_CN (zh-CN), zh_CN when unknown */
    public static Lang from(String locale) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(locale.replace('-', '_'))) {
                return lang;
            }
        }
        return zh_CN;
    }
}
