// Stand-in for the Kingdee platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
