// Stand-in for the Kingdee platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** the language of the current request */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
